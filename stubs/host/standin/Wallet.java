// Stand-in backend's wallet rules shared by its calls: money, account items, orders as the app reads them, and payments.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import standin.State.BalanceTx;
import standin.State.Card;
import standin.State.Order;
import standin.State.User;
import standin.StandInServer.Fail;
import standin.StandInServer.Req;

import static standin.StandInServer.obj;
import static standin.UserRoutes.V1;

class Wallet {

    /** Where the seed data is read from (relative to the working directory, the project root under Maven). */
    static final String SEED = System.getProperty("valbera.seed", "stubs/host/standin/seed.json");
    static final int PAGE_SIZE = 10;

    static synchronized JsonObject seed(State st) {
        if (st.seed == null) {
            try {
                st.seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(SEED)),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the stand-in's seed data " + SEED, e);
            }
        }
        return st.seed;
    }

    /** The seed entry of this list whose key field has this value, else null. */
    static JsonObject find(State st, String list, String key, String value) {
        for (JsonElement e : seed(st).getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }

    static String text(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    /** A seed image name as a URL on this server. */
    static String image(StandInServer s, String name) {
        return name == null || name.isEmpty() ? null : s.href("/static/" + name);
    }

    static BigDecimal amount(String text) {
        try {
            BigDecimal a = new BigDecimal(text.trim()).setScale(2, RoundingMode.HALF_UP);
            if (a.signum() > 0) return a;
        } catch (Exception ignored) {
            // refused below
        }
        throw Fail.bad("INVALID_AMOUNT", "Please enter a valid amount");
    }

    static String fmt(BigDecimal a) {
        return a.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    // --- the account and its items (the balance and the cards)

    static String balanceItem(User u) {
        return "BAL" + u.accountId;
    }

    static String accountStatus(User u) {
        return u.declined ? "0" : u.payPassword == null ? "1" : "2";
    }

    /** The 8-digit account code in this user's pay codes, made on first use. */
    static synchronized String accountCode(State st, User u) {
        if (u.accountCode == null) {
            String code = String.valueOf(10000000 + Math.abs(u.accountId.hashCode() * 7919L) % 90000000);
            while (userByCode(st, code) != null) code = String.valueOf(Long.parseLong(code) % 89999999 + 10000001);
            u.accountCode = code;
        }
        return u.accountCode;
    }

    static User userByCode(State st, String code) {
        synchronized (st) {
            for (User u : st.users.values()) if (code.equals(u.accountCode)) return u;
        }
        return null;
    }

    static Card card(User u, String id) {
        for (Card c : u.cards) if (c.id.equals(id)) return c;
        return null;
    }

    static boolean active(User u, String itemId) {
        if (balanceItem(u).equals(itemId)) return true;
        Card c = card(u, itemId);
        return c != null && "active".equals(c.status);
    }

    /** Active item ids, in the user's pay priority order, the balance first otherwise. */
    static List<String> activeItems(User u) {
        List<String> ids = new ArrayList<>();
        ids.add(balanceItem(u));
        for (Card c : u.cards) if ("active".equals(c.status)) ids.add(c.id);
        ids.sort(Comparator.comparingInt(id -> u.payPriorities.contains(id)
                ? u.payPriorities.indexOf(id) : u.payPriorities.size()));
        return ids;
    }

    static String serialNo(User u, String itemId) {
        Card c = card(u, itemId);
        return c == null ? "01" : c.serialNo;
    }

    static String itemName(User u, String itemId) {
        Card c = card(u, itemId);
        return c == null ? "Balance" : c.bank + " " + c.number.substring(c.number.length() - 4);
    }

    /** AccountInfo.AccountItem of each item, the selected (first by priority) one marked. */
    static List<Map<String, Object>> accountItems(StandInServer s, User u) {
        List<Map<String, Object>> items = new ArrayList<>();
        List<String> active = activeItems(u);
        String selected = active.get(0);
        for (String id : active) items.add(item(s, u, id, id.equals(selected), active.indexOf(id)));
        for (Card c : u.cards) if (!active.contains(c.id)) items.add(item(s, u, c.id, false, items.size()));
        return items;
    }

    static Map<String, Object> item(StandInServer s, User u, String id, boolean selected, int sortNo) {
        Card c = card(u, id);
        if (c == null) {
            return obj("id", id, "type", "balance", "name", "Balance", "desc", "$" + fmt(u.balance),
                    "logo", image(s, "balance.png"), "status", "active", "enable", true, "selected", selected,
                    "sortNo", sortNo, "serialNo", "01");
        }
        return obj("id", id, "type", "card", "name", itemName(u, id), "desc", c.type, "logo", image(s, c.logo),
                "status", c.status, "enable", "active".equals(c.status), "selected", selected, "sortNo", sortNo,
                "cardType", c.type, "cardScheme", c.scheme, "serialNo", c.serialNo);
    }

    // --- orders

    /** The order of this id for the caller; an order nobody has taken up yet (merchant-made) becomes theirs. */
    static Order order(Req req, String id) {
        User u = req.user();
        synchronized (req.state) {
            Order o = req.state.orders.get(id);
            if (o != null && o.userId == null) {
                o.userId = u.id;
                o.itemId = activeItems(u).get(0);
            }
            if (o == null || !(u.id.equals(o.userId) || u.id.equals(o.toUserId))) {
                throw new Fail(404, "ORDER_NOT_FOUND", "This order was not found");
            }
            return o;
        }
    }

    static Order newOrder(State st, String kind, User u, BigDecimal amount, String title) {
        Order o = new Order();
        o.id = st.newId("O");
        o.kind = kind;
        o.amount = amount;
        o.title = title;
        o.createTime = System.currentTimeMillis();
        if (u != null) {
            o.userId = u.id;
            o.itemId = activeItems(u).get(0);
        }
        synchronized (st) {
            st.orders.put(o.id, o);
        }
        return o;
    }

    /** A merchant's order for a customer still to come (order code, NFC, web page) or for a pay code. */
    static Order merchantOrder(State st, String merchantId, String amount, User u) {
        JsonObject m = find(st, "merchants", "id", merchantId);
        if (m == null) throw new IllegalArgumentException("No merchant " + merchantId + " in the seed data");
        Order o = newOrder(st, "payment", u, amount(amount), text(m, "name"));
        o.merchantId = merchantId;
        o.logo = text(m, "logo");
        return o;
    }

    static BigDecimal payAmount(Order o) {
        BigDecimal a = o.amount.add(o.surcharge).subtract(o.platformDiscount).subtract(o.merchantDiscount);
        return a.signum() < 0 ? BigDecimal.ZERO.setScale(2) : a;
    }

    static String authMode(State st, Order o) {
        User u = st.user(o.userId);
        return u != null && u.fingerprint ? "fingerprint" : "password";
    }

    static String orderHref(Order o) {
        return V1 + "/orders/" + o.id;
    }

    /** OrderInfo as the app reads it; an unpaid order links its auth, method change and (NFC) pay calls. */
    static Map<String, Object> orderInfo(StandInServer s, Order o) {
        boolean open = "PREPAY".equals(o.status);
        User payer = s.state.user(o.userId);
        return obj("order_id", o.id, "transfer_id", "transfer".equals(o.kind) ? o.id : null,
                "title", o.title, "remark", o.remark, "currency", "AUD",
                "amount", fmt(o.amount), "pay_amount", fmt(payAmount(o)), "surcharge_amount", fmt(o.surcharge),
                "platform_discount_amount", fmt(o.platformDiscount), "merchant_discount_amount", fmt(o.merchantDiscount),
                "gst_amount", "0.00", "refund_amount", "0.00",
                "status", o.status, "error", o.error, "create_time", o.createTime,
                "merchant_logo", image(s, o.logo), "only_accept_debit_cards", o.onlyDebit,
                "account_item_id", o.itemId, "pay_type", payer == null || o.itemId == null ? null : itemName(payer, o.itemId),
                "auth_status", open ? "auth" : "pass", "auth_mode", authMode(s.state, o),
                "links", s.links(
                        "change_account_item", open ? orderHref(o) + "/account" : null,
                        "auth", open ? orderHref(o) + "/auth" : null,
                        "pay", open ? orderHref(o) + "/pay" : null,
                        "query_order_status", orderHref(o),
                        "detail", orderHref(o)));
    }

    /** Checks the pay password or the fingerprint of an auth call. */
    static void checkAuth(User u, Req req) {
        if ("fingerprint".equals(req.str("auth_mode"))) {
            if (!u.fingerprint || !"matched".equals(req.str("fingerprint_status"))) {
                throw Fail.bad("RISK_ASSESSMENT", "Fingerprint not recognised, please use your payment password");
            }
        } else {
            UserRoutes.checkPayPassword(u, req.str("password"));
        }
    }

    /** Pays an authorised order from its account item and books what it moves. */
    static void pay(State st, Order o) {
        synchronized (st) {
            if (!"PREPAY".equals(o.status)) throw Fail.bad("ORDER_PAID", "This order has already been paid");
            User u = st.user(o.userId);
            String itemId = o.itemId != null ? o.itemId : activeItems(u).get(0);
            if (!active(u, itemId)) throw Fail.bad("ACCOUNT_ITEM_INACTIVE", "Please choose an active payment method");
            Card c = card(u, itemId);
            if (o.onlyDebit && (c == null || !"DebitCard".equals(c.type))) {
                throw Fail.bad("DEBIT_CARD_ONLY", "Please pay with a debit card");
            }
            BigDecimal due = payAmount(o);
            if (c == null) {
                if (u.balance.compareTo(due) < 0) throw Fail.bad("INSUFFICIENT_BALANCE", "Your balance is not enough");
                u.balance = u.balance.subtract(due);
                book(st, u, o, o.title, due.negate(), "transfer".equals(o.kind) ? "Transfer" : "Payment", "Balance");
            }
            if (o.couponNumber != null) {
                for (State.UserCoupon k : u.coupons) if (k.number.equals(o.couponNumber)) k.state = "used";
            }
            String method = itemName(u, itemId);
            switch (o.kind) {
                case "topUp":
                    u.balance = u.balance.add(o.amount);
                    book(st, u, o, o.title, o.amount, "Top up", method);
                    break;
                case "giftCard":
                    u.balance = u.balance.add(o.amount);
                    State.GiftCard g = new State.GiftCard();
                    g.cardNo = String.valueOf(6000000000000000L + Math.abs(o.id.hashCode()) * 1000L + u.giftCards.size());
                    g.nominalValue = o.nominalValue;
                    g.createTime = System.currentTimeMillis();
                    u.giftCards.add(g);
                    book(st, u, o, o.title, o.amount, "Gift card", method);
                    break;
                case "transfer":
                    User to = st.user(o.toUserId);
                    to.balance = to.balance.add(o.amount);
                    book(st, to, o, title(st, o, to), o.amount, "Transfer", "Balance");
                    long now = System.currentTimeMillis();
                    u.contacts.put(to.id, now);
                    to.contacts.put(u.id, now);
                    break;
                default:
                    break;
            }
            o.itemId = itemId;
            o.status = "transfer".equals(o.kind) ? "TRANSFER_SUCCESS" : "SUCCESS";
        }
    }

    static void book(State st, User u, Order o, String title, BigDecimal amount, String type, String method) {
        BalanceTx t = new BalanceTx();
        t.id = st.newId("BT");
        t.orderId = o.id;
        t.amount = amount;
        t.title = title;
        t.type = type;
        t.flow = amount.signum() < 0 ? "outflow" : "inflow";
        t.payMethod = method;
        t.postBalance = u.balance;
        t.remark = o.remark;
        t.createTime = System.currentTimeMillis();
        u.balanceTxs.add(0, t);
    }

    /** This user's settled orders (paid, or transfers received), newest first. */
    static List<Order> history(State st, User u) {
        List<Order> list = new ArrayList<>();
        synchronized (st) {
            for (Order o : st.orders.values()) {
                if ((u.id.equals(o.userId) && !"PREPAY".equals(o.status))
                        || (u.id.equals(o.toUserId) && "TRANSFER_SUCCESS".equals(o.status))) {
                    list.add(o);
                }
            }
        }
        list.sort((a, b) -> Long.compare(b.createTime, a.createTime));
        return list;
    }

    /** The order's title as this user sees it (a transfer received names its sender). */
    static String title(State st, Order o, User u) {
        if (!u.id.equals(o.toUserId)) return o.title;
        User from = st.user(o.userId);
        return "Transfer from " + from.firstName + " " + from.lastName;
    }

    /** The order's amount for this user: "+" for money in, "-" for money out. */
    static String signed(Order o, User u) {
        boolean in = u.id.equals(o.toUserId) || "topUp".equals(o.kind) || "giftCard".equals(o.kind);
        return (in ? "+" : "-") + fmt(in ? o.amount : payAmount(o));
    }

    // --- paging: ?page=N (1-based), PAGE_SIZE a page

    static int page(Req req) {
        try {
            return Math.max(1, Integer.parseInt(req.query.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    static <T> List<T> slice(List<T> all, int page) {
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    static int pages(List<?> all) {
        return Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** This path with page N+1 and the given query values, or null on the last page. */
    static String next(Req req, List<?> all, String... keyValues) {
        int page = page(req);
        if (page >= pages(all)) return null;
        StringBuilder b = new StringBuilder(req.path).append("?page=").append(page + 1);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) b.append('&').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        return b.toString();
    }
}
