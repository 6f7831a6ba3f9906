/*
 * Records an EcoIQ UI action: the mode that was in effect and the button pressed. It also tracks
 * whether fast polling is on and when that polling began.
 */
package com.fenvozo.wiserair_android.models;

import java.util.Date;

public class EcoIQUiState {
    private String originalEffectiveHCMode;
    private String buttonPressed;
    private boolean hmiFastPolling;
    private Date fastPollStart;

    /**
     * Each new state starts with fast polling on and fastPollStart set to the moment it is built.
     * Boolean.TRUE is unboxed to true.
     */
    public EcoIQUiState(String originalEffectiveHCMode, String buttonPressed) {
        this.originalEffectiveHCMode = originalEffectiveHCMode;
        this.buttonPressed = buttonPressed;
        this.hmiFastPolling = Boolean.TRUE;
        this.fastPollStart = new Date();
    }

    public String getOriginalEffectiveHCMode() {
        return originalEffectiveHCMode;
    }

    public void setOriginalEffectiveHCMode(String originalEffectiveHCMode) {
        this.originalEffectiveHCMode = originalEffectiveHCMode;
    }

    public String getButtonPressed() {
        return buttonPressed;
    }

    public void setButtonPressed(String buttonPressed) {
        this.buttonPressed = buttonPressed;
    }

    public boolean isHmiFastPolling() {return hmiFastPolling;}

    public void setHmiFastPolling(boolean hmiFastPolling) {this.hmiFastPolling = hmiFastPolling;}

    public Date getFastPollStart() {
        return fastPollStart;
    }

    public void setFastPollStart(Date fastPollStart) {
        this.fastPollStart = fastPollStart;
    }
}
