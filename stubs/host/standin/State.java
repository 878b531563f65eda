// In-memory state of the stand-in backend: devices, users, login tokens, codes sent and verifications.
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class State {

    public static class User {
        public String id;
        public String accountId;
        public String nationCode;
        public String mobile;
        public String email;
        public boolean emailVerified;
        public String firstName;
        public String lastName;
        public String photo;
        public String password;
        public String payPassword;
        public boolean fingerprint;
        public List<String> payPriorities = new ArrayList<>();
        /** providerId + ":" + providerUserId of bound social accounts. */
        public Set<String> social = new HashSet<>();
        /** Devices the user has completed a login on; a login from another one takes a second step. */
        public Set<String> devices = new HashSet<>();
        // the wallet (part 2)
        /** Status "0" (declined) when set; else "1" until a pay password is set, then "2". */
        public boolean declined;
        /** The 8-digit account code inside this user's pay codes. */
        public String accountCode;
        public java.math.BigDecimal balance = java.math.BigDecimal.ZERO;
        public final List<Card> cards = new ArrayList<>();
        /** account item id -> pay-code salt of the last refreshPayCodeToken */
        public final Map<String, String> salts = new LinkedHashMap<>();
        public final List<BalanceTx> balanceTxs = new ArrayList<>();
        public final List<UserCoupon> coupons = new ArrayList<>();
        public final List<GiftCard> giftCards = new ArrayList<>();
        /** user id -> time of the last transfer with them */
        public final Map<String, Long> contacts = new LinkedHashMap<>();
    }

    /** A bank card bound to an account; its id is its account item id. */
    public static class Card {
        public String id;
        public String serialNo;
        public String number;
        public String name;
        public String expiryMonth;
        public String expiryYear;
        public String bank;
        public String scheme;
        public String type;
        public String color;
        public String logo;
        public String status;
        public String code;
        public int wrongCodes;
        public long createTime;
    }

    /** Any order: a merchant payment, top-up, gift card or transfer. userId is null until a user takes it up. */
    public static class Order {
        public String id;
        public String kind;
        public String userId;
        public String toUserId;
        public String merchantId;
        public String title;
        public String logo;
        public java.math.BigDecimal amount;
        public java.math.BigDecimal surcharge = java.math.BigDecimal.ZERO;
        public java.math.BigDecimal platformDiscount = java.math.BigDecimal.ZERO;
        public java.math.BigDecimal merchantDiscount = java.math.BigDecimal.ZERO;
        public String remark;
        public String itemId;
        public String status = "PREPAY";
        public String error;
        public boolean onlyDebit;
        public String couponNumber;
        public String nominalValue;
        public long createTime;
    }

    public static class BalanceTx {
        public String id;
        public String orderId;
        public java.math.BigDecimal amount;
        public String title;
        public String type;
        public String flow;
        public String payMethod;
        public java.math.BigDecimal postBalance;
        public String remark;
        public long createTime;
    }

    /** A coupon a user has received: a seed offer, numbered; state "available" or "used". */
    public static class UserCoupon {
        public String number;
        public com.google.gson.JsonObject offer;
        public String state = "available";
        public long receiveTime;
    }

    public static class GiftCard {
        public String cardNo;
        public String nominalValue;
        public long createTime;
    }

    /**
     * One verification in progress: a code sent (or a password checked) for a purpose. Its id is the
     * "token" the app carries and is part of the paths of the calls that follow it.
     */
    public static class Ticket {
        public String id;
        public String purpose;
        public String userId;
        public String nationCode;
        public String mobile;
        public String email;
        public String code;
        public boolean verified;
        public String providerId;
        public String providerUserId;
        /** Run once the code or password is accepted (e.g. for a card unbinding). */
        public Runnable onVerified;
    }

    /** device id -> device_no */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** device id -> push token */
    public final Map<String, String> msgTokens = new ConcurrentHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    /** X-Token -> user id */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** phone number (as typed) or email -> last code sent */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    public final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    /** photo id -> uploaded bytes */
    public final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    public final String serverPublicKey;
    private final java.security.PrivateKey serverPrivateKey;
    // the wallet (part 2)
    public final Map<String, Order> orders = new LinkedHashMap<>();
    /** card encryption key id -> its private key */
    public final Map<String, java.security.PrivateKey> cardKeys = new ConcurrentHashMap<>();
    /** pay code shown -> order id of its use, or "ILLEGAL" */
    public final Map<String, String> payCodes = new ConcurrentHashMap<>();
    /** seed.json: merchants, cities, hubs, categories, card bins, gift cards, coupon offers */
    public com.google.gson.JsonObject seed;
    private final SecureRandom random = new SecureRandom();
    private int lastId = 1000;

    State() {
        java.security.KeyPair pair;
        try {
            java.security.KeyPairGenerator gen = java.security.KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            pair = gen.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        serverPublicKey = java.util.Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        serverPrivateKey = pair.getPrivate();
    }

    /** The server's signature of an answer (SHA256withRSA, Base64), which the app checks with serverPublicKey. */
    public String sign(byte[] answer) {
        try {
            java.security.Signature signature = java.security.Signature.getInstance("SHA256withRSA");
            signature.initSign(serverPrivateKey);
            signature.update(answer);
            return java.util.Base64.getEncoder().encodeToString(signature.sign());
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String newId(String prefix) {
        return prefix + (++lastId);
    }

    public String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Adds a user directly (seed for the start and the tests). */
    public synchronized User addUser(String nationCode, String mobile, String email, String password,
                                     String firstName, String lastName) {
        User u = new User();
        u.id = newId("U");
        u.accountId = newId("A");
        u.nationCode = nationCode;
        u.mobile = mobile;
        u.email = email;
        u.password = password;
        u.firstName = firstName;
        u.lastName = lastName;
        users.put(u.id, u);
        return u;
    }

    public synchronized User user(String id) {
        return id == null ? null : users.get(id);
    }

    /** By mobile (as typed, or with its nation code in front, "+" optional) or by email. */
    public synchronized User findUser(String account) {
        if (account == null || account.trim().isEmpty()) return null;
        String a = account.trim();
        String digits = a.startsWith("+") ? a.substring(1) : a;
        for (User u : users.values()) {
            if (u.mobile != null && (u.mobile.equals(digits) || (u.nationCode + u.mobile).equals(digits))) return u;
            if (u.email != null && u.email.equalsIgnoreCase(a)) return u;
        }
        return null;
    }

    public synchronized User findSocial(String providerId, String providerUserId) {
        for (User u : users.values()) {
            if (u.social.contains(providerId + ":" + providerUserId)) return u;
        }
        return null;
    }

    public User userByToken(String token) {
        return token == null ? null : user(tokens.get(token));
    }

    /** Starts a login session on this device and returns its X-Token. */
    public String login(User u, String deviceId) {
        if (deviceId != null) u.devices.add(deviceId);
        String token = newToken();
        tokens.put(token, u.id);
        return token;
    }

    /** "Sends" a fresh 4-digit code by SMS or email: kept for lastCode and printed. */
    public String sendCode(String to) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(to.trim().toLowerCase(), code);
        System.out.println("[stand-in] code for " + to + ": " + code);
        return code;
    }

    public String lastCode(String phoneOrEmail) {
        return codes.get(phoneOrEmail.trim().toLowerCase());
    }

    public Ticket newTicket(String purpose, User u) {
        Ticket t = new Ticket();
        t.id = newToken();
        t.purpose = purpose;
        if (u != null) {
            t.userId = u.id;
            t.nationCode = u.nationCode;
            t.mobile = u.mobile;
            t.email = u.email;
        }
        tickets.put(t.id, t);
        return t;
    }

    public Ticket ticket(String id) {
        Ticket t = id == null ? null : tickets.get(id);
        if (t == null) throw StandInServer.Fail.bad("INVALID_TOKEN", "This verification has expired, please start again");
        return t;
    }

    /** The ticket, which must have passed its code or password check. */
    public Ticket verifiedTicket(String id) {
        Ticket t = ticket(id);
        if (!t.verified) throw StandInServer.Fail.bad("NOT_VERIFIED", "Please verify your identity first");
        return t;
    }

    /** Checks a code against the ticket; a wrong one is refused. */
    public void checkCode(Ticket t, String code) {
        if (t.code == null || !t.code.equals(code)) {
            throw StandInServer.Fail.bad("INVALID_VCODE", "The verification code is incorrect");
        }
        t.code = null;
        t.verified = true;
        if (t.onVerified != null) t.onVerified.run();
    }
}
