// Stand-in calls of the backend for orders (collect codes, order codes, NFC and web-page orders, auth, status) and transfers to other users.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.State.Order;
import standin.State.User;
import standin.StandInServer.Fail;
import standin.StandInServer.Req;

import static standin.StandInServer.obj;
import static standin.UserRoutes.V1;
import static standin.UserRoutes.ID;

class PayRoutes {

    static void register(StandInServer s) {
        // an order: read (status, detail, web-page payOrder, NFC), change its method, authorise, NFC risk check
        s.route("GET", V1 + "/orders/" + ID, req -> {
            Order o = Wallet.order(req, req.group(1));
            Map<String, Object> info = Wallet.orderInfo(s, o);
            info.put("title", Wallet.title(req.state, o, req.user()));
            return info;
        });
        s.route("PATCH", V1 + "/orders/" + ID + "/account", req -> {
            User u = req.user();
            Order o = payerOrder(req);
            String item = req.str("pay_account");
            if (item == null || !Wallet.active(u, item)) {
                throw Fail.bad("ACCOUNT_ITEM_INACTIVE", "Please choose an active payment method");
            }
            o.itemId = item;
            return Wallet.orderInfo(s, o);
        });
        s.route("POST", V1 + "/orders/" + ID + "/auth", req -> {
            User u = req.user();
            Order o = payerOrder(req);
            Wallet.checkAuth(u, req);
            Wallet.pay(req.state, o);
            return obj("auth_status", "pass", "auth_mode", req.str("auth_mode"));
        });
        s.route("POST", V1 + "/orders/" + ID + "/pay", req -> {
            User u = req.user();
            Order o = payerOrder(req);
            String item = req.str("pay_account");
            if (item != null && !item.isEmpty()) {
                if (!Wallet.active(u, item)) throw Fail.bad("ACCOUNT_ITEM_INACTIVE", "Please choose an active payment method");
                o.itemId = item;
            }
            return obj("auth_status", "auth", "auth_mode", Wallet.authMode(req.state, o), "pay_transaction_id", o.id,
                    "links", s.links("auth", Wallet.orderHref(o) + "/auth", "query_order_status", Wallet.orderHref(o)));
        });

        // a merchant's collect code (scanned or its "pay" link) and the order the customer makes on it
        s.route("GET", V1 + "/collectcodes/" + ID, req -> {
            req.user();
            String id = merchant(req, req.group(1));
            return obj("links", s.links("order", V1 + "/merchants/" + id + "/orders", "merchant_detail", V1 + "/merchants/" + id));
        });
        s.route("POST", V1 + "/merchants/" + ID + "/orders", req -> {
            User u = req.user();
            Order o = Wallet.merchantOrder(req.state, merchant(req, req.group(1)), String.valueOf(req.str("amount")), u);
            o.remark = req.str("remark");
            return Wallet.orderInfo(s, o);
        });
        // an order code a merchant made, scanned by the customer
        s.route("POST", V1 + "/ordercodes/" + ID, req -> {
            Order o = Wallet.order(req, req.group(1));
            if (!"PREPAY".equals(o.status)) throw Fail.bad("ORDER_CLOSED", "This order has already been paid or closed");
            return Wallet.orderInfo(s, o);
        });

        // transfers: the recipient looked up, the order, contacts and records with a friend
        s.route("POST", V1 + "/contacts/match", req -> {
            User me = req.user();
            String mobile = String.valueOf(req.str("mobile"));
            String nation = req.str("nationCode");
            return userState(s, me, nation == null ? req.state.findUser(mobile) : req.state.findUser(nation + mobile), mobile);
        });
        s.route("POST", V1 + "/contacts/match-all", req -> {
            User me = req.user();
            List<Object> items = new ArrayList<>();
            for (JsonElement e : req.json().getAsJsonArray("items")) {
                JsonObject c = e.getAsJsonObject();
                String mobile = Wallet.text(c, "mobile");
                if (mobile == null) continue;
                String nation = Wallet.text(c, "nationCode");
                String digits = mobile.replaceAll("[^\\d+]", "");
                User u = nation != null && nation.matches("\\d+") ? req.state.findUser(nation + digits) : null;
                items.add(userState(s, me, u != null ? u : req.state.findUser(digits), mobile));
            }
            return obj("items", items);
        });
        s.route("GET", V1 + "/contacts/recent", req -> {
            User me = req.user();
            List<Map.Entry<String, Long>> recent = new ArrayList<>(me.contacts.entrySet());
            recent.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            List<Object> items = new ArrayList<>();
            for (Map.Entry<String, Long> e : recent) {
                User u = req.state.user(e.getKey());
                String name = u.firstName + " " + u.lastName;
                String records = s.href(records(u));
                items.add(obj("userId", u.id, "otherAccountName", name, "accountName", name, "accountMobile", u.mobile,
                        "photo", u.photo, "contactTime", String.valueOf(e.getValue()), "recordsLink", records,
                        "links", s.links("transferTransactions", records(u))));
            }
            return obj("accountId", me.accountId, "items", items);
        });
        s.route("POST", V1 + "/transfers", req -> {
            User me = req.user();
            User to = req.state.user(req.str("userId"));
            Order o = Wallet.newOrder(req.state, "transfer", me, Wallet.amount(String.valueOf(req.str("amount"))),
                    to == null ? "Transfer" : "Transfer to " + to.firstName + " " + to.lastName);
            o.toUserId = to == null ? null : to.id;
            o.remark = req.str("remark");
            if (to == null || to == me) {
                o.status = "FAIL";
                o.error = to == null ? "The recipient was not found" : "You cannot transfer to yourself";
            }
            return Wallet.orderInfo(s, o);
        });
        s.route("GET", V1 + "/transfers/with/" + ID, req -> {
            User me = req.user();
            String friend = req.group(1);
            String flow = req.query.get("money_flow");
            List<Object> all = new ArrayList<>();
            for (Order o : Wallet.history(req.state, me)) {
                boolean out = me.id.equals(o.userId);
                if (!"transfer".equals(o.kind) || !friend.equals(out ? o.toUserId : o.userId)) continue;
                String moneyFlow = out ? "outflow" : "inflow";
                if (flow != null && !flow.equals(moneyFlow)) continue;
                all.add(obj("orderId", o.id, "amount", (out ? "-" : "+") + Wallet.fmt(o.amount), "subject", Wallet.title(req.state, o, me),
                        "moneyFlow", moneyFlow, "remark", o.remark, "createTime", o.createTime));
            }
            return obj("items", Wallet.slice(all, Wallet.page(req)), "currentPage", Wallet.page(req),
                    "totalPages", Wallet.pages(all), "links", s.links("next", Wallet.next(req, all, "money_flow", flow)));
        });
    }

    static String records(User friend) {
        return V1 + "/transfers/with/" + friend.id;
    }

    /** UserStateInfo of a looked-up number; userId "" and hasAccount false when nobody has it. */
    static Map<String, Object> userState(StandInServer s, User me, User u, String mobile) {
        if (u == null) return obj("userId", "", "mobile", mobile, "hasAccount", false, "balanceAccountActive", false);
        return obj("userId", u.id, "mobile", mobile, "hasAccount", true,
                "balanceAccountActive", "active".equals(BalanceRoutes.balanceStatus(u)),
                "firstName", u.firstName, "lastName", u.lastName, "photo", u.photo,
                "links", s.links("transferTransactions", records(u)));
    }

    /** The caller's order as its payer. */
    static Order payerOrder(Req req) {
        Order o = Wallet.order(req, req.group(1));
        if (!req.user().id.equals(o.userId)) throw new Fail(404, "ORDER_NOT_FOUND", "This order was not found");
        return o;
    }

    static String merchant(Req req, String id) {
        if (Wallet.find(req.state, "merchants", "id", id) == null) {
            throw new Fail(404, "MERCHANT_NOT_FOUND", "This merchant was not found");
        }
        return id;
    }
}
