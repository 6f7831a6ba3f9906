/*
 * Checks that Gson maps the service's JSON onto the models: a logical device's Hmi block into its
 * setpoint, boost and schedule objects, and an account's AccountActivationStatus into its
 * verification status.
 */
package com.fenvozo.wiserair_android.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

    @Test
    public void logicalDeviceHmiParsesAttributesBoostAndSchedule() {
        String json = "{\"id\":\"ld1\",\"Name\":\"Hall\",\"Hmi\":{"
                + "\"HeatingSetpoint\":{\"Value\":\"20.5\",\"Timestamp\":\"t\",\"Unit\":\"C\",\"isWritable\":true},"
                + "\"Boost\":{\"Value\":{\"Duration\":600,\"State\":\"HEAT\"}},"
                + "\"Next4Schedule\":{\"Value\":[{\"Offset\":0,\"Profile\":\"Away\",\"Time\":\"08:00 Mon\"}]}}}";

        // The setpoint value stays the string "20.5" as sent, while the boost Duration is read as
        // the number 600.
        LogicalDevice.HMI hmi = new Gson().fromJson(json, LogicalDevice.class).getHmi();

        assertEquals("20.5", hmi.getHeatingSetpoint().getValue());
        assertTrue(hmi.getHeatingSetpoint().isWritable());
        assertEquals(600, hmi.getBoost().getValue().getDuration());
        assertEquals("HEAT", hmi.getBoost().getValue().getState());
        assertEquals("Away", hmi.getNext4Schedule().getValue().get(0).getProfile());
    }

    @Test
    public void accountActivationStatusFromTheServiceIsTheVerificationStatus() {
        Account account = new Gson().fromJson(
                "{\"CurrentEmail\":\"a@b.example\",\"AccountActivationStatus\":true}", Account.class);

        // The JSON key AccountActivationStatus must land in the field that
        // getAccountVerificationStatus reads.
        assertTrue(account.getAccountVerificationStatus());
    }
}
