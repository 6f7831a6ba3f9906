/*
 * Stands in for the app's cloud service: accounts, sign-in (password, Facebook and refresh-token
 * grants), email verification by a mailed code, password change and reset by a mailed link, and
 * invitations to a site.
 */
package wisercloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import wisercloud.CloudServer.Call;
import wisercloud.CloudServer.Fail;
import wisercloud.CloudServer.Reply;
import wisercloud.Store.Acct;
import wisercloud.Store.Invite;
import wisercloud.Store.Member;
import wisercloud.Store.SiteRec;

import static wisercloud.Store.str;

final class Accounts {

    /**
     * The address needs exactly one @ with at least one non-space character on each side: "a@b"
     * passes, while "a b@c" and "a@b@c" fail.
     */
    static final String EMAIL = "^[^@\\s]+@[^@\\s]+$";
    /**
     * The three lookaheads require a digit, a lowercase letter and an uppercase letter anywhere,
     * and the length must be 8 to 30 characters: "Passw0rd" passes, "password1" fails for lack of
     * an uppercase letter.
     */
    static final String PASSWORD = "^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,30}$";

    /**
     * All accounts, sessions, tokens, sites and invites live in this shared store, so every
     * handler here reads and changes the same maps as the other services that hold it.
     */
    private final Store store;

    Accounts(Store store) {
        this.store = store;
    }

    // ---- Token endpoint ----

    Reply token(Call c) {
        // Each grant resolves an account or throws 400, and all three then fall through to the
        // same token-issuing code below.
        String grant = c.q("grant_type");
        Acct a;
        if ("password".equals(grant)) {
            a = store.accountByEmail(c.q("username"));
            // Facebook-created accounts have a null password, so they can never sign in with this
            // grant.
            if (a == null || a.password == null || !a.password.equals(c.q("password"))) {
                throw Fail.described(400, "invalid_grant", "The user name or password is incorrect.");
            }
        } else if ("facebook".equals(grant)) {
            JsonObject user = null;
            // The loop does not stop at a match, so if two seeded Facebook users share a token the
            // later one wins.
            for (JsonElement e : store.seed.getAsJsonArray("facebookUsers")) {
                if (str(e.getAsJsonObject(), "Token").equals(c.q("token"))) user = e.getAsJsonObject();
            }
            if (user == null) throw Fail.described(400, "invalid_grant", "The Facebook token could not be validated.");
            if (str(user, "Email") == null) throw Fail.described(400, "invalid_grant", "The Facebook account has no email address.");
            a = store.accountByEmail(str(user, "Email"));
            // The first Facebook sign-in for an unknown email creates the account on the spot,
            // already verified and without a password; an existing account with that email is
            // reused as it is, whatever its login type.
            if (a == null) {
                a = newAccount(str(user, "Email"), null, str(user, "FirstName"), str(user, "LastName"), "", false);
                a.loginType = "facebook";
                a.verified = true;
            }
        } else if ("refresh_token".equals(grant)) {
            // Removing rather than reading makes each refresh token single-use: the client must
            // keep the new one issued below. A missing parameter is looked up as the empty string.
            String id = store.refreshTokens.remove(c.q("refresh_token") == null ? "" : c.q("refresh_token"));
            a = id == null ? null : store.accounts.get(id);
            if (a == null) throw Fail.described(400, "invalid_grant", "The refresh token is invalid.");
        } else {
            throw Fail.described(400, "unsupported_grant_type", "The grant type is not supported.");
        }

        long now = Store.now();
        String access = store.token();
        String refresh = store.token();
        // The session record is [account id, expiry in epoch millis], and logout and delete rely
        // on that layout.
        store.sessions.put(access, new Object[]{a.id, now + Store.SESSION_LENGTH});
        store.refreshTokens.put(refresh, a.id);
        a.lastLogin = now;

        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "bearer");
        // SESSION_LENGTH is in milliseconds, so it is divided to give seconds: a length of
        // 3,600,000 gives 3600.
        o.addProperty("expires_in", Store.SESSION_LENGTH / 1000);
        o.addProperty("refresh_token", refresh);
        o.addProperty(".issued", http(now));
        o.addProperty(".expires", http(now + Store.SESSION_LENGTH));
        o.addProperty("id", a.id);
        o.addProperty("CurrentEmail", a.email);
        o.addProperty("FirstName", a.firstName);
        o.addProperty("LastName", a.lastName);
        o.addProperty("AccountType", a.accountType);
        o.addProperty("PreferredLanguage", a.language);
        // The phone field is left out entirely when the account has no number, not sent as an
        // empty string.
        if (a.phone != null && !a.phone.isEmpty()) o.addProperty("MobilePhone", a.phone);
        o.addProperty("TemperatureUnit", a.unit);
        o.addProperty("LoginType", a.loginType);
        // The activation flag goes out as the string "true" or "false", not as a JSON boolean.
        o.addProperty("AccountActivationStatus", String.valueOf(a.verified));
        return Reply.json(o);
    }

    private static String http(long millis) {
        // Formats the instant in UTC in the RFC 1123 form used by HTTP date headers, for the
        // .issued and .expires fields.
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC));
    }

    // ---- Registration and verification ----

    Reply register(Call c) {
        JsonObject b = c.obj();
        String email = trim(str(b, "Email"));
        String password = str(b, "Password");
        // A blank name counts as missing because trim turns it into null. The email must match its
        // confirmation ignoring case, and the password must match its confirmation exactly.
        if (email == null || !email.matches(EMAIL) || !email.equalsIgnoreCase(trim(str(b, "ConfirmEmail")))
                || password == null || !password.equals(str(b, "ConfirmPassword")) || !password.matches(PASSWORD)
                || trim(str(b, "FirstName")) == null || trim(str(b, "LastName")) == null) {
            throw Fail.message(400, "The request is invalid.");
        }
        if (store.accountByEmail(email) != null) throw Fail.message(409, "An account with this email already exists.");
        Acct a = newAccount(email, password, trim(str(b, "FirstName")), trim(str(b, "LastName")), trim(str(b, "MobilePhone")),
                b.has("MilitaryTimeNotation") && b.get("MilitaryTimeNotation").getAsBoolean());
        sendCode(a);
        String inviteId = str(b, "InviteId");
        // An InviteId that is not in the store is ignored; a valid one makes the new account a
        // member at once, before it is verified.
        if (inviteId != null && store.invites.containsKey(inviteId)) accept(store.invites.get(inviteId), a);
        return Reply.json(201, store.accountJson(a));
    }

    /**
     * Creates the account with fixed defaults (Residential, EN, Fahrenheit, password login) and
     * files it in the store before returning, so callers may adjust fields such as loginType
     * afterwards. A null phone becomes "".
     */
    private Acct newAccount(String email, String password, String first, String last, String phone, boolean military) {
        Acct a = new Acct();
        a.id = store.newId("acct");
        a.email = email;
        a.password = password;
        a.firstName = first;
        a.lastName = last;
        a.phone = phone == null ? "" : phone;
        a.accountType = "Residential";
        a.language = "EN";
        a.unit = "F";
        a.loginType = "password";
        a.military = military;
        a.created = Store.now();
        store.accounts.put(a.id, a);
        return a;
    }

    private void sendCode(Acct a) {
        // A fresh code replaces any earlier one, so only the code from the latest mail is
        // accepted.
        a.verifyCode = store.code();
        store.mail(a.email, "Verify your email address",
                "Hello " + a.firstName + ",\n\nYour verification code is " + a.verifyCode
                        + ".\nType it in the app to finish setting up your account.");
    }

    Reply resendVerification(Call c) {
        sendCode(c.me);
        return Reply.ok();
    }

    Reply verifyEmail(Call c) {
        String code = trim(str(c.obj(), "Code"));
        // The code is compared after trimming; a null stored code, as after a successful
        // verification, makes every attempt fail.
        if (c.me.verifyCode == null || !c.me.verifyCode.equals(code)) {
            throw Fail.message(400, "The verification code is incorrect.");
        }
        c.me.verified = true;
        // Clearing the code stops the same code from being accepted a second time.
        c.me.verifyCode = null;
        return Reply.ok();
    }

    // ---- Passwords ----

    Reply forgotPassword(Call c) {
        Acct a = store.accountByEmail(str(c.obj(), "Email"));
        if (a == null) throw Fail.message(404, "No account uses that email address.");
        String token = store.token();
        long created = Store.now();
        // The record is [account id, creation millis]; the creation time also goes into the link
        // as dtcreate, and resetPassword requires it back unchanged.
        store.resetTokens.put(token, new Object[]{a.id, created});
        store.mail(a.email, "Reset your password",
                "Hello " + a.firstName + ",\n\nOpen this link on your phone to choose a new password:\n"
                        + store.server.url() + "/static/forgotPassword?username=" + enc(a.email) + "&pwtoken=" + token
                        + "&dtcreate=" + created + "\n\nThe link works once, within a day.");
        return Reply.ok();
    }

    Reply resetPassword(Call c) {
        JsonObject b = c.obj();
        String token = str(b, "PasswordToken");
        Object[] reset = token == null ? null : store.resetTokens.get(token);
        Acct a = reset == null ? null : store.accounts.get((String) reset[0]);
        // All four must hold: the token is known, its account's email matches Username ignoring
        // case, DateCreated equals the stored millis as text, and no more than Store.DAY has
        // passed since creation.
        if (a == null || !a.email.equalsIgnoreCase(trim(str(b, "Username")))
                || !String.valueOf(reset[1]).equals(str(b, "DateCreated"))
                || Store.now() - (Long) reset[1] > Store.DAY) {
            throw Fail.message(400, "The reset link is invalid or has expired.");
        }
        String password = str(b, "NewPassword");
        // There is no confirmation field here, unlike changePassword; only the strength rule
        // applies.
        if (password == null || !password.matches(PASSWORD)) throw Fail.message(400, "The password does not meet the requirements.");
        a.password = password;
        // The token is dropped only after a successful reset, so a rejected new password leaves
        // the link usable.
        store.resetTokens.remove(token);
        return Reply.ok();
    }

    Reply changePassword(Call c) {
        JsonObject b = c.obj();
        // An account without a password, such as one created by Facebook sign-in, can never pass
        // this check.
        if (c.me.password == null || !c.me.password.equals(str(b, "OldPassword"))) {
            throw Fail.message(400, "The current password is incorrect.");
        }
        String password = str(b, "NewPassword");
        if (password == null || !password.equals(str(b, "ConfirmPassword")) || !password.matches(PASSWORD)) {
            throw Fail.message(400, "The new password does not meet the requirements.");
        }
        c.me.password = password;
        return Reply.ok();
    }

    Reply changeEmail(Call c) {
        String email = trim(str(c.obj(), "NewEmail"));
        if (email == null || !email.matches(EMAIL)) throw Fail.message(400, "The email address is invalid.");
        Acct other = store.accountByEmail(email);
        if (other != null && other != c.me) throw Fail.message(409, "That email address is already in use.");
        // The new address takes effect immediately but unverified, so get refuses the account with
        // 403 until the newly mailed code is entered.
        c.me.email = email;
        c.me.verified = false;
        sendCode(c.me);
        // The reply body is a bare JSON string, not an object.
        return Reply.json(new JsonPrimitive("Verification email sent"));
    }

    // ---- The account ----

    Reply logout(Call c) {
        // Only this access token is dropped; refresh tokens issued to the account stay valid.
        store.sessions.remove(c.token);
        return Reply.ok();
    }

    /** Refused until the email is verified: the app's verification page polls this to move on. */
    Reply get(Call c) {
        if (!c.me.verified) throw Fail.message(403, "The email address has not been verified.");
        return Reply.json(store.accountJson(c.me));
    }

    /** The account with its Sites; each site carries its Devices, LogicalDevices and Theme. */
    Reply rollup(Call c) {
        JsonObject o = store.accountJson(c.me);
        JsonArray sites = new JsonArray();
        // Only sites where the caller holds a membership are included.
        for (SiteRec s : store.sites.values()) {
            if (!s.members.containsKey(c.me.id)) continue;
            JsonObject site = store.siteJson(s, c.me);
            JsonArray devices = new JsonArray();
            for (String d : s.devices) devices.add(store.deviceJson(store.devices.get(d)));
            site.add("Devices", devices);
            JsonArray lds = new JsonArray();
            for (Store.LdRec ld : store.siteLogicalDevices(s)) lds.add(store.logicalDeviceJson(ld, c.me));
            site.add("LogicalDevices", lds);
            site.add("Theme", store.themeJson(s));
            sites.add(site);
        }
        o.add("Sites", sites);
        return Reply.json(o);
    }

    Reply put(Call c) {
        JsonObject b = c.obj();
        Acct a = c.me;
        if (str(b, "id") != null && !str(b, "id").equals(a.id)) throw Fail.forbidden();
        if (trim(str(b, "FirstName")) != null) a.firstName = trim(str(b, "FirstName"));
        if (trim(str(b, "LastName")) != null) a.lastName = trim(str(b, "LastName"));
        if (b.has("MobilePhone")) a.phone = str(b, "MobilePhone") == null ? "" : str(b, "MobilePhone").trim();
        if (str(b, "PreferredLanguage") != null) a.language = str(b, "PreferredLanguage");
        String unit = str(b, "TemperatureUnit");
        if (unit != null) {
            if (!unit.equals("F") && !unit.equals("C")) throw Fail.described(400, "invalid_request", "The temperature unit must be F or C.");
            a.unit = unit;
        }
        if (b.has("MilitaryTimeNotation")) a.military = b.get("MilitaryTimeNotation").getAsBoolean();
        if (b.has("TxtNotif")) a.txtNotif = b.get("TxtNotif").getAsBoolean();
        if (b.has("EmailNotif")) a.emailNotif = b.get("EmailNotif").getAsBoolean();
        if (b.has("GuiState") && b.get("GuiState").isJsonObject()) a.guiState = b.getAsJsonObject("GuiState");
        return Reply.json(store.accountJson(a));
    }

    /** Deletes the account, the sites it owns (their devices go back to the field) and its sessions. */
    Reply delete(Call c) {
        Acct a = c.me;
        // Loops over a copy because Sites.remove is handed the whole store and may change the
        // sites map during the loop.
        for (SiteRec s : new ArrayList<>(store.sites.values())) {
            Member m = s.members.get(a.id);
            if (m == null) continue;
            // Sites the account owns are removed whole; on other sites only its membership is
            // dropped.
            if ("OWNER".equals(m.role)) Sites.remove(store, s);
            else s.members.remove(a.id);
        }
        // Invites the account sent are withdrawn, its sessions are found through the account id at
        // index 0, and refresh tokens are matched by their value.
        store.invites.values().removeIf(i -> a.id.equals(i.invitedBy));
        store.sessions.values().removeIf(s -> a.id.equals(s[0]));
        store.refreshTokens.values().removeIf(a.id::equals);
        store.accounts.remove(a.id);
        return Reply.ok();
    }

    // ---- Invitations ----

    Reply invite(Call c) {
        JsonObject b = c.obj();
        SiteRec s = store.site(str(b, "SiteId"));
        // The caller must pass store.manager for this site before anyone can be invited.
        store.manager(s, c.me);
        String email = trim(str(b, "Email"));
        if (email == null || !email.matches(EMAIL)) throw Fail.message(400, "The email address is invalid.");
        Acct existing = store.accountByEmail(email);
        // Only an existing member is refused; an address with no account can be invited, and
        // several open invites to the same address are allowed.
        if (existing != null && s.members.containsKey(existing.id)) throw Fail.message(409, "That person already has access.");
        // The role defaults to FULL when absent and must be ADMIN, FULL or LIMITED.
        String role = str(b, "SiteRole") == null ? "FULL" : str(b, "SiteRole");
        if (!role.equals("ADMIN") && !role.equals("FULL") && !role.equals("LIMITED")) throw Fail.message(400, "The role is invalid.");
        Invite i = new Invite();
        i.id = store.newId("inv");
        i.email = email;
        i.siteId = s.id;
        i.role = role;
        i.firstName = trim(str(b, "FirstName"));
        i.lastName = trim(str(b, "LastName"));
        i.invitedBy = c.me.id;
        store.invites.put(i.id, i);
        store.mail(email, c.me.firstName + " invited you to " + s.name,
                "Hello " + (i.firstName == null ? "" : i.firstName) + ",\n\n" + c.me.firstName + " " + c.me.lastName
                        + " invited you to share the location " + s.name + ". Open this link on your phone to accept:\n"
                        + store.server.url() + "/static/invitation?invId=" + i.id + "&email=" + enc(email));
        store.activity(s, "UserInviteSent", "Invitation sent",
                c.me.firstName + " invited " + (i.firstName == null ? email : i.firstName + " " + i.lastName) + ".");
        return Reply.json(store.inviteJson(i));
    }

    /** Accepts (accept=true) or declines the invitation invId for the signed-in account. */
    Reply answerInvite(Call c) {
        Invite i = c.q("invId") == null ? null : store.invites.get(c.q("invId"));
        if (i == null) throw Fail.message(404, "Invite not found.");
        // Any value other than "true" in any case, including a missing parameter, declines and
        // deletes the invitation.
        if (!"true".equalsIgnoreCase(c.q("accept"))) {
            store.invites.remove(i.id);
            return Reply.ok();
        }
        return Reply.json(store.siteJson(accept(i, c.me), c.me));
    }

    /**
     * The invite is consumed even when the account is already a member, and then no membership or
     * activity is added. Device roles are copied only for the devices the site has now: RO for
     * LIMITED, RW for the other roles.
     */
    private SiteRec accept(Invite i, Acct a) {
        SiteRec s = store.sites.get(i.siteId);
        store.invites.remove(i.id);
        if (!s.members.containsKey(a.id)) {
            Member m = new Member();
            m.role = i.role;
            for (String d : s.devices) m.deviceRoles.put(d, "LIMITED".equals(i.role) ? "RO" : "RW");
            s.members.put(a.id, m);
            store.activity(s, "UserInviteAccepted", "Invitation accepted", a.firstName + " " + a.lastName + " joined " + s.name + ".");
        }
        return s;
    }

    Reply invites(Call c) {
        SiteRec s = store.site(c.q("siteId"));
        // Listing a site's open invites requires the caller to be a member of that site.
        store.member(s, c.me);
        JsonArray list = new JsonArray();
        for (Invite i : store.invites.values()) {
            if (i.siteId.equals(s.id)) list.add(store.inviteJson(i));
        }
        return Reply.json(list);
    }

    static String trim(String s) {
        // Blank and null both become null, so callers can treat "  " as missing, while " Ann "
        // becomes "Ann".
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    static String enc(String s) {
        // Uses form encoding for the link parameters: "a b@c" becomes "a+b%40c". Java must support
        // UTF-8, so the catch only satisfies the checked exception.
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
