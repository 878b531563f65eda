// Stand-in calls of the backend for devices, root links, sign-up, logins, identity checks, passwords and the user profile.
package standin;

import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.State.Ticket;
import standin.State.User;
import standin.StandInServer.Fail;
import standin.StandInServer.Raw;
import standin.StandInServer.Req;

import static standin.StandInServer.obj;

class UserRoutes {

    static final String V1 = "/customer/v1";
    static final String ID = "([\\w-]+)";

    static void register(StandInServer s) {
        // device registration and root links
        s.route("POST", "/devices/", req -> {
            String id = req.state.newToken();
            req.state.devices.put(id, String.valueOf(req.str("device_no")));
            return obj("device_id", id, "public_key", req.state.serverPublicKey);
        });
        s.route("GET", V1 + "/", req -> {
            String device = req.header("X-Device-Id");
            if (device == null || !req.state.devices.containsKey(device)) {
                throw new Fail(403, "403", "This device is not registered");
            }
            return obj("links", s.links(
                    "updateDeviceMsgToken", V1 + "/devices/msg-token",
                    "login", V1 + "/login",
                    "socialLogin", V1 + "/social/login",
                    "registerUser", V1 + "/sign-up/code",
                    "sendLoginVCode", V1 + "/login/code",
                    "validUserEmailOrMobile", V1 + "/users/identity",
                    "business", V1 + "/business"));
        });
        s.route("PUT", V1 + "/devices/msg-token", req -> {
            String device = req.str("device_id");
            req.state.msgTokens.put(device != null ? device : String.valueOf(req.header("X-Device-Id")),
                    String.valueOf(req.str("token")));
            return null;
        });

        // sign-up by phone: code sent, code checked (all codes), account created
        s.route("POST", V1 + "/sign-up/code", req -> {
            String mobile = need(req.str("mobile"), "Please enter your mobile number");
            if (req.state.findUser(mobile) != null) {
                throw Fail.bad("MOBILE_REGISTERED", "This mobile number is already registered");
            }
            Ticket t = open(req, "register", null, req.str("nationCode"), mobile, null);
            return sentBySms(s, t);
        });
        s.route("PUT", V1 + "/verifications/" + ID + "/code", req -> {
            Ticket t = req.state.ticket(req.group(1));
            String code = req.str("vCode") != null ? req.str("vCode") : req.str("code");
            req.state.checkCode(t, code);
            return verified(s, req, t);
        });
        s.route("POST", V1 + "/verifications/" + ID + "/user", req -> {
            Ticket t = req.state.verifiedTicket(req.group(1));
            if (!"register".equals(t.purpose)) throw Fail.bad("INVALID_TOKEN", "This verification is not for a new account");
            String email = need(req.str("email"), "Please enter your email");
            if (req.state.findUser(email) != null) {
                throw Fail.bad("EMAIL_REGISTERED", "This email is already registered");
            }
            User u = req.state.addUser(t.nationCode, t.mobile, email,
                    need(req.str("password"), "Please enter a password"),
                    need(req.str("firstName"), "Please enter your first name"),
                    need(req.str("lastName"), "Please enter your last name"));
            u.photo = req.str("photo");
            JsonElement social = req.json().get("socialAccount");
            if (social != null && social.isJsonObject()) {
                u.social.add(social.getAsJsonObject().get("providerId").getAsString() + ":"
                        + social.getAsJsonObject().get("providerUserId").getAsString());
            } else if (t.providerUserId != null) {
                u.social.add(t.providerId + ":" + t.providerUserId);
            }
            req.state.tickets.remove(t.id);
            return loggedIn(s, req, u);
        });

        // logins: password (with a second step on a new device), SMS code, pay password
        s.route("POST", V1 + "/login", req -> {
            User u = req.state.findUser(req.str("account"));
            if (u == null || u.password == null || !u.password.equals(req.str("password"))) {
                throw Fail.bad("LOGIN_FAILED", "Incorrect account or password");
            }
            String device = req.header("X-Device-Id");
            if (!u.devices.isEmpty() && !u.devices.contains(device)) {
                if (u.payPassword != null) {
                    Ticket t = req.state.newTicket("login", u);
                    return obj("userId", u.id, "login_method", "pay",
                            "links", s.links("loginPay", V1 + "/verifications/" + t.id + "/login-pay"));
                }
                return obj("userId", u.id, "login_method", "vcode",
                        "links", s.links("sendLoginVCode", V1 + "/login/code"));
            }
            return loggedIn(s, req, u);
        });
        s.route("POST", V1 + "/login/code", req -> {
            String mobile = need(req.query.get("mobile"), "Please enter your mobile number");
            User u = req.state.findUser(mobile);
            if (u == null || mobile.contains("@")) {
                throw Fail.bad("USER_NOT_FOUND", "This mobile number is not registered");
            }
            Ticket t = open(req, "login", u, u.nationCode, u.mobile, null);
            t.code = req.state.sendCode(u.mobile);
            return obj("token", t.id, "mobile", u.mobile,
                    "links", s.links("login", V1 + "/verifications/" + t.id + "/login"));
        });
        s.route("POST", V1 + "/verifications/" + ID + "/login", req -> {
            Ticket t = loginTicket(req);
            req.state.checkCode(t, req.str("vCode"));
            req.state.tickets.remove(t.id);
            return loggedIn(s, req, req.state.user(t.userId));
        });
        s.route("POST", V1 + "/verifications/" + ID + "/login-pay", req -> {
            Ticket t = loginTicket(req);
            User u = req.state.user(t.userId);
            checkPayPassword(u, req.str("password"));
            req.state.tickets.remove(t.id);
            return loggedIn(s, req, u);
        });

        // Facebook: social login, bind a phone with a code, then log in or create the account
        s.route("POST", V1 + "/social/login", req -> {
            String provider = need(req.str("providerId"), "Unknown social account");
            String providerUser = need(req.str("providerUserId"), "Unknown social account");
            User u = req.state.findSocial(provider, providerUser);
            if (u != null) return loggedIn(s, req, u);
            Ticket t = req.state.newTicket("social", null);
            t.providerId = provider;
            t.providerUserId = providerUser;
            return obj("userId", "", "token", t.id,
                    "links", s.links("sendConnectVCode", V1 + "/verifications/" + t.id + "/connect-code"));
        });
        s.route("POST", V1 + "/verifications/" + ID + "/connect-code", req -> {
            Ticket t = req.state.ticket(req.group(1));
            t.nationCode = req.str("nationCode");
            t.mobile = need(req.str("mobile"), "Please enter your mobile number");
            t.code = req.state.sendCode(t.mobile);
            return obj("token", t.id, "mobile", t.mobile,
                    "links", s.links("verifyVCode", V1 + "/verifications/" + t.id + "/connect"));
        });
        s.route("PUT", V1 + "/verifications/" + ID + "/connect", req -> {
            Ticket t = req.state.ticket(req.group(1));
            req.state.checkCode(t, req.str("code"));
            User u = req.state.findUser(t.mobile);
            if (u != null) {
                u.social.add(t.providerId + ":" + t.providerUserId);
                req.state.tickets.remove(t.id);
                return loggedIn(s, req, u);
            }
            t.purpose = "register";
            return obj("userId", "", "token", t.id,
                    "links", s.links("register", V1 + "/verifications/" + t.id + "/user"));
        });

        // identity checks (forgotten password, changes): by pay password, email code or SMS code
        s.route("PUT", V1 + "/users/identity", req -> {
            User u = req.state.findUser(req.str("mobileOrEmail"));
            if (u == null) throw Fail.bad("USER_NOT_FOUND", "No account was found for this mobile number or email");
            return settings(s, u, identity(u, "sms-code"));
        });
        s.route("PUT", V1 + "/users/" + ID + "/identity/pay-password", req -> {
            User u = pathUser(req);
            checkPayPassword(u, req.str("password"));
            Ticket t = given(req, u);
            if (t == null) t = req.state.newTicket("identity", u);
            t.verified = true;
            if (t.onVerified != null) t.onVerified.run();
            return verified(s, req, t);
        });
        s.route("POST", V1 + "/users/" + ID + "/identity/email-code", req -> {
            User u = pathUser(req);
            if (u.email == null) throw Fail.bad("NO_EMAIL", "There is no email address on this account");
            Ticket t = given(req, u);
            if (t == null) t = open(req, "identity", u, u.nationCode, u.mobile, u.email);
            return sentByEmail(s, req, t, u.email);
        });
        s.route("POST", V1 + "/users/" + ID + "/identity/sms-code", req -> {
            User u = pathUser(req);
            Ticket t = given(req, u);
            if (t == null) t = open(req, "identity", u, u.nationCode, u.mobile, null);
            return sentBySms(s, t);
        });

        // what a passed identity check opens: new login/pay password, new email, new phone
        s.route("PUT", V1 + "/verifications/" + ID + "/login-password", req -> {
            Ticket t = req.state.verifiedTicket(req.group(1));
            req.state.user(t.userId).password = need(req.str("password"), "Please enter a password");
            req.state.tickets.remove(t.id);
            return null;
        });
        s.route("PUT", V1 + "/verifications/" + ID + "/pay-password", req -> {
            Ticket t = req.state.verifiedTicket(req.group(1));
            User u = req.state.user(t.userId);
            if (u.payPassword == null || !u.payPassword.equals(req.str("oldToken"))) {
                throw Fail.bad("INVALID_PAY_PASSWORD", "The current payment password is incorrect");
            }
            u.payPassword = payPassword(req.str("newToken"));
            req.state.tickets.remove(t.id);
            return null;
        });
        s.route("POST", V1 + "/verifications/" + ID + "/email-code", req -> {
            Ticket parent = req.state.verifiedTicket(req.group(1));
            return newEmailCode(s, req, req.state.user(parent.userId));
        });
        s.route("POST", V1 + "/verifications/" + ID + "/mobile-code", req -> {
            Ticket parent = req.state.verifiedTicket(req.group(1));
            return newMobileCode(s, req, req.state.user(parent.userId));
        });

        // the logged-in user's profile and settings
        s.route("GET", V1 + "/profile", req -> {
            User u = req.user();
            boolean verifiedEmail = u.email != null && u.emailVerified;
            return obj("firstName", u.firstName, "lastName", u.lastName, "email", u.email,
                    "mobile", u.mobile, "nationCode", u.nationCode, "photo", u.photo,
                    "hasLoginPassword", u.password != null, "hasEmailVerified", verifiedEmail,
                    "links", s.links(
                            "changeLoginPassword", V1 + "/profile/login-password",
                            "changePhoto", V1 + "/profile/photo",
                            "changeMobileWithNewMobile", V1 + "/profile/settings",
                            "sendChangeEmailVCode", identity(u, "sms-code"),
                            "sendEmailVerifyCode", u.email != null ? V1 + "/profile/email-code" : null,
                            "resetLoginPasswordBySendVCode", identity(u, "sms-code"),
                            "resetLoginPasswordBySendEmailVerifyCode", verifiedEmail ? identity(u, "email-code") : null,
                            "resetLoginPasswordByValidPaymentPassword",
                            u.payPassword != null ? identity(u, "pay-password") : null));
        });
        s.route("GET", V1 + "/profile/settings", req -> settings(s, req.user(), V1 + "/profile/mobile-code"));
        s.route("POST", V1 + "/profile/mobile-code", req -> newMobileCode(s, req, req.user()));
        s.route("POST", V1 + "/profile/email-code", req -> {
            User u = req.user();
            if (u.email == null) throw Fail.bad("NO_EMAIL", "There is no email address on this account");
            return sentByEmail(s, req, open(req, "verifyEmail", u, null, null, u.email), u.email);
        });
        s.route("PUT", V1 + "/profile/login-password", req -> {
            User u = req.user();
            if (u.password != null && !u.password.equals(req.str("oldToken"))) {
                throw Fail.bad("INVALID_PASSWORD", "The current password is incorrect");
            }
            u.password = need(req.str("newToken"), "Please enter a new password");
            return null;
        });
        s.route("POST", V1 + "/profile/photo", req -> {
            User u = req.user();
            byte[] file = filePart(req);
            String id = req.state.newId("P");
            req.state.photos.put(id, file);
            u.photo = s.href(V1 + "/photos/" + id);
            return obj("url", u.photo);
        });
        s.route("GET", V1 + "/photos/" + ID, req -> {
            byte[] bytes = req.state.photos.get(req.group(1));
            if (bytes == null) throw new Fail(404, "404", "No such photo");
            return new Raw(bytes, "image/jpeg");
        });

        // account profile: fingerprint and pay priorities; the first pay password (AccountInfo "setPassword").
        // The app keeps this profile after setting a first pay password, so the check link is always given.
        s.route("GET", V1 + "/account-profile", req -> {
            User u = req.user();
            return obj("accountId", u.accountId, "fingerprint_state", u.fingerprint,
                    "links", s.links(
                            "setPayPriorities", V1 + "/account-profile/pay-priorities",
                            "setFingerprint", V1 + "/account-profile/fingerprint",
                            "validPaymentPassword", identity(u, "pay-password")));
        });
        s.route("PUT", V1 + "/account-profile/pay-priorities", req -> {
            User u = req.user();
            List<String> items = new ArrayList<>();
            for (JsonElement e : req.json().getAsJsonArray("items")) items.add(e.getAsString());
            u.payPriorities = items;
            return null;
        });
        s.route("PUT", V1 + "/account-profile/fingerprint", req -> {
            User u = req.user();
            boolean on = req.json().get("fingerprint_status").getAsBoolean();
            if (on) checkPayPassword(u, req.str("password"));
            u.fingerprint = on;
            return null;
        });
        s.route("POST", V1 + "/account/pay-password", req -> {
            User u = req.user();
            if (u.payPassword != null) throw Fail.bad("PAY_PASSWORD_SET", "A payment password is already set");
            u.payPassword = payPassword(req.str("password"));
            return null;
        });
    }

    /** The UserInfo of a logged-in user, with its X-Token header. */
    static Map<String, Object> loggedIn(StandInServer s, Req req, User u) {
        req.replyHeader("X-Token", req.state.login(u, req.header("X-Device-Id")));
        int level = (u.password != null ? 1 : 0) + (u.payPassword != null ? 1 : 0) + (u.emailVerified ? 1 : 0);
        return obj("userId", u.id, "login_method", "", "accountSecurityLevel", level,
                "links", s.links(
                        "account", V1 + "/account",
                        "customer", V1 + "/profile",
                        "accountProfile", V1 + "/account-profile",
                        "coupon", V1 + "/coupons",
                        "contactMatcher", V1 + "/contacts/match",
                        "contactsMatcher", V1 + "/contacts/match-all",
                        "payOrder", V1 + "/orders/{order_id}"));
    }

    /** The VerifyResult of a passed check; phone, email and new-account checks take effect here. */
    static Map<String, Object> verified(StandInServer s, Req req, Ticket t) {
        User u = req.state.user(t.userId);
        switch (t.purpose) {
            case "register":
                return obj("token", t.id, "nationCode", t.nationCode, "mobile", t.mobile,
                        "links", s.links("createUser", V1 + "/verifications/" + t.id + "/user"));
            case "newMobile":
                u.nationCode = t.nationCode;
                u.mobile = t.mobile;
                req.state.tickets.remove(t.id);
                return obj("userId", u.id, "nationCode", u.nationCode, "mobile", u.mobile);
            case "newEmail":
                u.email = t.email;
                u.emailVerified = true;
                req.state.tickets.remove(t.id);
                return obj("userId", u.id);
            case "verifyEmail":
                u.emailVerified = true;
                req.state.tickets.remove(t.id);
                return obj("userId", u.id);
            default:
                String base = V1 + "/verifications/" + t.id;
                return obj("token", t.id, "userId", t.userId, "mobile", t.mobile,
                        "links", s.links(
                                "resetLoginPassword", base + "/login-password",
                                "changePaymentPassword", base + "/pay-password",
                                "sendEmailVerifyCode", base + "/email-code",
                                "sendVCode", base + "/mobile-code"));
        }
    }

    /** UserSettingInfo: the identity checks this user can take, and where a phone code goes. */
    static Map<String, Object> settings(StandInServer s, User u, String sendVCode) {
        return obj("userId", u.id, "mobile", u.mobile, "email", u.email,
                "links", s.links(
                        "validPaymentPassword", u.payPassword != null ? identity(u, "pay-password") : null,
                        "sendEmailVerifyCode", u.email != null && u.emailVerified ? identity(u, "email-code") : null,
                        "sendVCode", sendVCode));
    }

    static String identity(User u, String check) {
        return V1 + "/users/" + u.id + "/identity/" + check;
    }

    static Map<String, Object> sentBySms(StandInServer s, Ticket t) {
        t.code = s.state.sendCode(t.mobile);
        return obj("token", t.id, "mobile", t.mobile,
                "links", s.links("verifyVCode", V1 + "/verifications/" + t.id + "/code"));
    }

    static Map<String, Object> sentByEmail(StandInServer s, Req req, Ticket t, String email) {
        t.code = s.state.sendCode(email);
        return obj("token", t.id, "email", email,
                "links", s.links("verifyEmailCode", V1 + "/verifications/" + t.id + "/code",
                        "sendEmailVerifyCode", req.path));
    }

    static Map<String, Object> newMobileCode(StandInServer s, Req req, User u) {
        String mobile = need(req.str("mobile"), "Please enter your mobile number");
        User other = req.state.findUser(mobile);
        if (other != null) throw Fail.bad("MOBILE_REGISTERED", "This mobile number is already registered");
        return sentBySms(s, open(req, "newMobile", u, req.str("nationCode"), mobile, null));
    }

    static Map<String, Object> newEmailCode(StandInServer s, Req req, User u) {
        String email = need(req.str("email"), "Please enter your email");
        User other = req.state.findUser(email);
        if (other != null && other != u) throw Fail.bad("EMAIL_REGISTERED", "This email is already registered");
        return sentByEmail(s, req, open(req, "newEmail", u, null, null, email), email);
    }

    /**
     * The open (not yet passed) ticket for this purpose and address, so that a resent code still
     * matches the verify link the app already holds; else a new one.
     */
    static Ticket open(Req req, String purpose, User u, String nationCode, String mobile, String email) {
        String userId = u == null ? null : u.id;
        for (Ticket t : req.state.tickets.values()) {
            if (!t.verified && purpose.equals(t.purpose) && same(userId, t.userId)
                    && same(mobile, t.mobile) && same(email, t.email)) {
                return t;
            }
        }
        Ticket t = req.state.newTicket(purpose, null);
        t.userId = userId;
        t.nationCode = nationCode;
        t.mobile = mobile;
        t.email = email;
        return t;
    }

    /** The ticket named by the body's "token" (a check another call asked for), if it is this user's. */
    static Ticket given(Req req, User u) {
        String id = req.str("token");
        Ticket t = id == null ? null : req.state.tickets.get(id);
        return t != null && u.id.equals(t.userId) ? t : null;
    }

    static Ticket loginTicket(Req req) {
        Ticket t = req.state.ticket(req.group(1));
        if (!"login".equals(t.purpose)) throw Fail.bad("INVALID_TOKEN", "This verification is not for a login");
        return t;
    }

    static User pathUser(Req req) {
        User u = req.state.user(req.group(1));
        if (u == null) throw Fail.bad("USER_NOT_FOUND", "No such user");
        return u;
    }

    static void checkPayPassword(User u, String password) {
        if (u.payPassword == null) throw Fail.bad("NO_PAY_PASSWORD", "No payment password has been set");
        if (!u.payPassword.equals(password)) throw Fail.bad("INVALID_PAY_PASSWORD", "Incorrect payment password");
    }

    static String payPassword(String password) {
        if (password == null || !password.matches("\\d{6}")) {
            throw Fail.bad("INVALID_PAY_PASSWORD", "The payment password must be 6 digits");
        }
        return password;
    }

    static String need(String value, String message) {
        if (value == null || value.trim().isEmpty()) throw Fail.bad("MISSING_FIELD", message);
        return value.trim();
    }

    static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The bytes of the multipart part named "file". */
    static byte[] filePart(Req req) {
        String type = String.valueOf(req.contentType());
        int at = type.indexOf("boundary=");
        if (at < 0) throw Fail.bad("NO_FILE", "No file was uploaded");
        String boundary = "--" + type.substring(at + 9).replace("\"", "").trim();
        String body = new String(req.body(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head > 0 && part.substring(0, head).contains("name=\"file\"")) {
                String data = part.substring(head + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                return data.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        throw Fail.bad("NO_FILE", "No file was uploaded");
    }
}
