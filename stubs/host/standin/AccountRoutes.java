// Stand-in calls of the backend for the account: its info and items, bank cards, the pay-code token and pay-code usage.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import au.com.valbera.common.paycode.EverySecondBasedCurrentTimeOtp;
import au.com.valbera.common.paycode.PaycodeInfo;
import standin.State.Card;
import standin.State.Order;
import standin.State.Ticket;
import standin.State.User;
import standin.StandInServer.Fail;

import static standin.StandInServer.obj;
import static standin.UserRoutes.V1;
import static standin.UserRoutes.ID;

class AccountRoutes {

    static final int CODE_TRIES = 3;
    /** Seconds a pay-code token lasts; the app renews it 300 s before the end. */
    static final long TOKEN_EXPIRE = 3600;
    /** Seconds a pay code stays good: the app regenerates it every 60 s, plus a little for the scan. */
    static final int CODE_LIFE = 62;
    static final SecureRandom RANDOM = new SecureRandom();

    static void register(StandInServer s) {
        s.route("GET", V1 + "/account", req -> {
            User u = req.user();
            int toVerify = 0;
            for (Card c : u.cards) toVerify += "active".equals(c.status) || "disable".equals(c.status) ? 0 : 1;
            return obj("id", u.accountId, "status", Wallet.accountStatus(u), "items", Wallet.accountItems(s, u),
                    "neverBindCard", u.cards.isEmpty(), "cardToVerified", toVerify,
                    "links", s.links(
                            "balanceAccount", V1 + "/balance",
                            "cardAccountEncryptKey", V1 + "/cards/key",
                            "addCardAccount", V1 + "/cards",
                            "cardAccounts", V1 + "/cards",
                            "setPassword", V1 + "/account/pay-password",
                            "refreshPayCodeToken", V1 + "/account/pay-code-token",
                            "transactions", V1 + "/transactions",
                            "lastPayMessage", V1 + "/transactions/latest",
                            "recentContacts", V1 + "/contacts/recent"));
        });

        // cards: a key to encrypt with, adding, activating with a code, unbinding, the list
        s.route("GET", V1 + "/cards/key", req -> {
            req.user();
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            KeyPair pair = gen.generateKeyPair();
            String id = req.state.newToken();
            req.state.cardKeys.put(id, pair.getPrivate());
            return obj("key_id", id, "public_key", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()),
                    "encrypt_type", "RSA/ECB/PKCS1Padding", "expire", 600);
        });
        s.route("POST", V1 + "/cards", req -> {
            User u = req.user();
            PrivateKey key = req.state.cardKeys.get(String.valueOf(req.str("secretKey")));
            if (key == null) throw Fail.bad("CUS_CARD_KEY_EXPIRED", "The card key has expired, please try again");
            JsonObject card;
            try {
                card = new JsonParser().parse(decryptCard(key, req.str("encryptedCard"))).getAsJsonObject();
            } catch (Exception e) {
                throw Fail.bad("CUS_CARD_INVALID", "The card details could not be read");
            }
            Card c = newCard(req.state, u, card);
            c.code = req.state.sendCode(u.mobile);
            return cardInfo(s, u, c);
        });
        s.route("GET", V1 + "/cards", req -> {
            User u = req.user();
            List<Object> items = new ArrayList<>();
            for (Card c : u.cards) items.add(cardInfo(s, u, c));
            return obj("items", items);
        });
        s.route("PUT", V1 + "/cards/" + ID + "/activation", req -> {
            User u = req.user();
            Card c = card(u, req.group(1));
            synchronized (c) {
                if ("locked".equals(c.status)) {
                    throw Fail.bad("CUS_CARD_ACCOUNT_LOCKED", "This card is locked after too many wrong codes");
                }
                if ("disable".equals(c.status)) throw Fail.bad("CUS_CARD_ACCOUNT_DISABLED", "This card is disabled");
                if (c.code == null || !c.code.equals(req.str("code"))) {
                    c.status = ++c.wrongCodes >= CODE_TRIES ? "locked" : "failed";
                    if ("locked".equals(c.status)) {
                        throw Fail.bad("CUS_CARD_ACCOUNT_LOCKED", "This card is locked after too many wrong codes");
                    }
                    throw Fail.bad("INVALID_VCODE", "The verification code is incorrect");
                }
                c.code = null;
                c.status = "active";
            }
            return cardInfo(s, u, c);
        });
        s.route("GET", V1 + "/cards/" + ID + "/code", req -> {
            User u = req.user();
            Card c = card(u, req.group(1));
            if (!"created".equals(c.status) && !"failed".equals(c.status)) {
                throw Fail.bad("CUS_CARD_ACCOUNT_LOCKED", "This card cannot be activated");
            }
            c.code = req.state.sendCode(u.mobile);
            return null;
        });
        s.route("POST", V1 + "/cards/" + ID + "/unbind", req -> {
            User u = req.user();
            Card c = card(u, req.group(1));
            Ticket t = req.state.newTicket("unbindCard", u);
            t.onVerified = () -> {
                synchronized (req.state) {
                    u.cards.remove(c);
                    u.payPriorities.remove(c.id);
                    u.salts.remove(c.id);
                }
            };
            return obj("token", t.id, "mobile", u.mobile, "email", u.email,
                    "links", s.links(
                            "validPaymentPassword", u.payPassword != null ? UserRoutes.identity(u, "pay-password") : null,
                            "sendEmailVCode", u.email != null && u.emailVerified ? UserRoutes.identity(u, "email-code") : null,
                            "sendSMSVCode", UserRoutes.identity(u, "sms-code")));
        });

        // pay codes: the token the app makes them from, and what became of a code shown
        s.route("PUT", V1 + "/account/pay-code-token", req -> {
            User u = req.user();
            List<Object> items = new ArrayList<>();
            synchronized (req.state) {
                u.salts.clear();
                for (String id : Wallet.activeItems(u)) {
                    String salt = Long.toString(Math.abs(RANDOM.nextLong()), 36);
                    u.salts.put(id, salt);
                    items.add(obj("id", id, "accountItemId", id, "serialNo", Wallet.serialNo(u, id), "token", salt));
                }
            }
            return obj("token", Wallet.accountCode(req.state, u), "items", items, "expire", TOKEN_EXPIRE,
                    "links", s.links("payCodeUsage", V1 + "/paycodes/{pay_code}"));
        });
        s.route("GET", V1 + "/paycodes/" + ID, req -> payCodeInfo(s, req.user(), req.group(1)));
        s.route("PATCH", V1 + "/paycodes/" + ID + "/payment", req -> {
            User u = req.user();
            Order o = payCodeOrder(req.state, u, req.group(1));
            synchronized (req.state) {
                if (!"PREPAY".equals(o.status)) throw Fail.bad("ORDER_PAID", "This order has already been paid");
                String item = req.str("pay_account");
                if (item != null && !item.isEmpty()) {
                    if (!Wallet.active(u, item)) throw Fail.bad("ACCOUNT_ITEM_INACTIVE", "Please choose an active payment method");
                    o.itemId = item;
                }
                JsonArray coupons = req.json().getAsJsonArray("coupons");
                if (coupons != null) {
                    for (JsonElement e : coupons) {
                        CouponRoutes.apply(req.state, u, o, e.getAsJsonObject().get("number").getAsString());
                    }
                }
            }
            return payCodeInfo(s, u, req.group(1));
        });
    }

    /** The card JSON the app encrypted with the key's public half: RSA/ECB/PKCS1Padding, Base64 in, UTF-8 out. */
    static String decryptCard(PrivateKey key, String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
    }

    /** A new card from the decrypted {card_number, card_name, expiry_year "YY", expiry_month "MM", cvv}; a bad one is refused. */
    static Card newCard(State st, User u, JsonObject card) {
        String number = String.valueOf(Wallet.text(card, "card_number")).replaceAll("[\\s-]", "");
        String name = Wallet.text(card, "card_name");
        String year = String.valueOf(Wallet.text(card, "expiry_year"));
        String month = String.valueOf(Wallet.text(card, "expiry_month"));
        String cvv = String.valueOf(Wallet.text(card, "cvv"));
        if (!number.matches("\\d{13,19}") || !luhn(number)) throw Fail.bad("CUS_CARD_INVALID", "The card number is not valid");
        if (name == null || name.trim().isEmpty()) throw Fail.bad("CUS_CARD_INVALID", "Please enter the name on the card");
        if (!month.matches("0[1-9]|1[0-2]") || !year.matches("\\d{2}")) {
            throw Fail.bad("CUS_CARD_INVALID", "The expiry date is not valid");
        }
        Calendar now = Calendar.getInstance();
        int expiry = (2000 + Integer.parseInt(year)) * 12 + Integer.parseInt(month);
        if (expiry < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            throw Fail.bad("CUS_CARD_EXPIRED", "This card has expired");
        }
        if (!cvv.matches("\\d{3,4}")) throw Fail.bad("CUS_CARD_INVALID", "The security code is not valid");
        synchronized (st) {
            for (Card other : u.cards) {
                if (other.number.equals(number)) throw Fail.bad("CUS_CARD_EXISTS", "This card has already been added");
            }
            if (u.cards.size() >= 98) throw Fail.bad("CUS_CARD_LIMIT", "No more cards can be added");
            JsonObject bin = null;
            for (JsonElement e : Wallet.seed(st).getAsJsonArray("cardBins")) {
                String prefix = e.getAsJsonObject().get("prefix").getAsString();
                if (number.startsWith(prefix) && (bin == null || prefix.length() > Wallet.text(bin, "prefix").length())) {
                    bin = e.getAsJsonObject();
                }
            }
            Card c = new Card();
            c.id = st.newId("CA");
            int serial = 2;
            while (true) {
                String sn = String.format("%02d", serial);
                boolean used = false;
                for (Card other : u.cards) used |= other.serialNo.equals(sn);
                if (!used) break;
                serial++;
            }
            c.serialNo = String.format("%02d", serial);
            c.number = number;
            c.name = name.trim();
            c.expiryMonth = month;
            c.expiryYear = year;
            c.scheme = number.startsWith("4") ? "VISA" : number.matches("5[1-5].*|2[2-7].*") ? "MASTERCARD" : "OTHER";
            c.bank = Wallet.text(bin, "bank");
            c.type = Wallet.text(bin, "type");
            c.color = Wallet.text(bin, "color");
            c.logo = Wallet.text(bin, "logo");
            c.status = "created";
            c.createTime = System.currentTimeMillis();
            u.cards.add(c);
            return c;
        }
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    static Card card(User u, String id) {
        Card c = Wallet.card(u, id);
        if (c == null) throw new Fail(404, "CUS_CARD_NOT_FOUND", "This card was not found");
        return c;
    }

    static Map<String, Object> cardInfo(StandInServer s, User u, Card c) {
        String masked = c.number.substring(0, c.number.length() - 4).replaceAll("\\d", "*")
                + c.number.substring(c.number.length() - 4);
        String base = V1 + "/cards/" + c.id;
        return obj("accountId", u.accountId, "accountItemId", c.id, "cardScheme", c.scheme, "cardType", c.type,
                "expiryMonth", c.expiryMonth, "expiryYear", c.expiryYear, "cardNo", masked, "bank", c.bank,
                "logo", Wallet.image(s, c.logo), "color", c.color, "status", c.status, "createTime", c.createTime,
                "sortNo", u.cards.indexOf(c), "accountType", "card", "accountDesc", c.bank,
                "links", s.links(
                        "verifyCardIdentity", base + "/activation",
                        "sendVerifyCardIdentity", base + "/code",
                        "unbind", base + "/unbind"));
    }

    // --- pay codes

    /**
     * A merchant reads a pay code: the code is taken apart with the app's own pay-code library, its OTP
     * recomputed from the item's salt for any second of the code's life (the app shows a code for 60 s), and an order for the
     * amount made for its account item. A code that doesn't check out is marked ILLEGAL and refused.
     */
    static Order scan(State st, String merchantId, String payCode, String amount) {
        EverySecondBasedCurrentTimeOtp otp = new EverySecondBasedCurrentTimeOtp();
        synchronized (st) {
            if (st.payCodes.containsKey(payCode)) throw new IllegalArgumentException("This pay code has been used");
            User u = null;
            String itemId = null;
            try {
                PaycodeInfo info = otp.analyze(payCode);
                u = Wallet.userByCode(st, info.getAccountCode());
                if (u != null) {
                    for (Map.Entry<String, String> e : u.salts.entrySet()) {
                        if (Wallet.serialNo(u, e.getKey()).equals(info.getAccountItemCode())) {
                            long now = System.currentTimeMillis();
                            for (int d = -otp.computeGenerateSize(CODE_LIFE); d <= 2 && itemId == null; d++) {
                                if (otp.generateOtp(e.getValue(), new Date(now + d * 1000L)).equals(info.getOptStr())) {
                                    itemId = e.getKey();
                                }
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                itemId = null;
            }
            if (itemId == null || !payCode.startsWith("18")) {
                st.payCodes.put(payCode, "ILLEGAL");
                throw new IllegalArgumentException("Illegal pay code " + payCode);
            }
            Order o = Wallet.merchantOrder(st, merchantId, amount, u);
            o.itemId = itemId;
            st.payCodes.put(payCode, o.id);
            return o;
        }
    }

    static Order payCodeOrder(State st, User u, String payCode) {
        Order o = st.orders.get(String.valueOf(st.payCodes.get(payCode)));
        if (o == null || !u.id.equals(o.userId)) throw Fail.bad("PAY_CODE_NOT_USED", "This pay code has not been used");
        return o;
    }

    static Map<String, Object> payCodeInfo(StandInServer s, User u, String payCode) {
        String use = s.state.payCodes.get(payCode);
        if (use == null) return obj("usage_status", "NOTUSE");
        if ("ILLEGAL".equals(use)) return obj("usage_status", "ILLEGAL");
        Order o = payCodeOrder(s.state, u, payCode);
        boolean open = "PREPAY".equals(o.status);
        return obj("usage_status", "USED", "auth_status", open ? "auth" : "pass", "auth_mode", Wallet.authMode(s.state, o),
                "links", s.links(
                        "change_payment", open ? V1 + "/paycodes/" + payCode + "/payment" : null,
                        "auth", open ? Wallet.orderHref(o) + "/auth" : null,
                        "query_order_status", Wallet.orderHref(o)));
    }
}
