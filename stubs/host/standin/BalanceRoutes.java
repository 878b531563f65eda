// Stand-in calls of the backend for the balance account (top-ups, gift cards, its transactions) and the account's transaction history.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import standin.State.BalanceTx;
import standin.State.Card;
import standin.State.GiftCard;
import standin.State.Order;
import standin.State.User;
import standin.StandInServer.Fail;

import static standin.StandInServer.obj;
import static standin.UserRoutes.V1;
import static standin.UserRoutes.ID;

class BalanceRoutes {

    static void register(StandInServer s) {
        s.route("GET", V1 + "/balance", req -> {
            User u = req.user();
            return obj("amount", Wallet.fmt(u.balance), "status", balanceStatus(u),
                    "links", s.links(
                            "topUp", V1 + "/balance/top-ups",
                            "topUpByGiftCard", V1 + "/balance/gift-card-top-ups",
                            "giftCardsLogos", V1 + "/gift-cards",
                            "giftCards", V1 + "/balance/gift-cards",
                            "balanceAccountTransactions", V1 + "/balance/transactions",
                            "transfer", V1 + "/transfers"));
        });
        s.route("POST", V1 + "/balance/top-ups", req -> {
            User u = activeBalance(req.user());
            return Wallet.orderInfo(s, topUp(req.state, u, "topUp", Wallet.amount(String.valueOf(req.str("amount"))), "Top up"));
        });
        s.route("POST", V1 + "/balance/gift-card-top-ups", req -> {
            User u = activeBalance(req.user());
            String value = String.valueOf(req.str("nominalValue"));
            if (Wallet.find(req.state, "giftCards", "nominalValue", value) == null) {
                throw Fail.bad("GIFT_CARD_NOT_FOUND", "This gift card is not on offer");
            }
            Order o = topUp(req.state, u, "giftCard", Wallet.amount(value), "Gift card $" + value);
            o.nominalValue = value;
            return Wallet.orderInfo(s, o);
        });
        s.route("GET", V1 + "/gift-cards", req -> {
            req.user();
            List<Object> items = new ArrayList<>();
            for (JsonElement e : Wallet.seed(req.state).getAsJsonArray("giftCards")) {
                JsonObject g = e.getAsJsonObject();
                items.add(obj("nominalValue", Wallet.text(g, "nominalValue"), "logo", Wallet.image(s, Wallet.text(g, "logo"))));
            }
            return obj("items", items);
        });
        s.route("GET", V1 + "/balance/gift-cards", req -> {
            User u = req.user();
            List<Object> items = new ArrayList<>();
            for (GiftCard g : u.giftCards) {
                items.add(0, obj("nominalValueCode", g.nominalValue, "cardNo", g.cardNo, "createTime", g.createTime));
            }
            return obj("items", items);
        });
        s.route("GET", V1 + "/balance/transactions", req -> {
            User u = req.user();
            String flow = req.query.get("money_flow");
            List<Object> all = new ArrayList<>();
            for (BalanceTx t : new ArrayList<>(u.balanceTxs)) {
                if (flow == null || flow.equals(t.flow)) all.add(balanceTx(s, t));
            }
            return obj("items", Wallet.slice(all, Wallet.page(req)), "currentPage", Wallet.page(req),
                    "totalPages", Wallet.pages(all), "links", s.links("next", Wallet.next(req, all, "money_flow", flow)));
        });
        s.route("GET", V1 + "/balance/transactions/" + ID, req -> {
            for (BalanceTx t : new ArrayList<>(req.user().balanceTxs)) {
                if (t.id.equals(req.group(1))) return balanceTx(s, t);
            }
            throw new Fail(404, "NOT_FOUND", "This transaction was not found");
        });

        // the account's history by month, and its latest payment
        s.route("GET", V1 + "/transactions", req -> {
            User u = req.user();
            List<Order> all = Wallet.history(req.state, u);
            List<Object> list = new ArrayList<>();
            for (Order o : Wallet.slice(all, Wallet.page(req))) {
                list.add(obj("order_id", o.id, "title", Wallet.title(req.state, o, u), "status", o.status,
                        "amount", Wallet.signed(o, u), "create_time", o.createTime, "type", o.kind,
                        "merchant_logo", Wallet.image(s, o.logo), "total", monthTotal(all, o, u),
                        "links", s.links("detail", Wallet.orderHref(o))));
            }
            return obj("list", list, "links", s.links("next", Wallet.next(req, all)));
        });
        s.route("GET", V1 + "/transactions/latest", req -> {
            User u = req.user();
            for (Order o : Wallet.history(req.state, u)) {
                if (o.status.endsWith("SUCCESS")) {
                    return obj("amount", Wallet.signed(o, u), "content", Wallet.title(req.state, o, u),
                            "complete_time", o.createTime, "links", s.links("detail", Wallet.orderHref(o)));
                }
            }
            return null;
        });
    }

    static String balanceStatus(User u) {
        return "2".equals(Wallet.accountStatus(u)) ? "active" : "inactive";
    }

    static User activeBalance(User u) {
        if (!"active".equals(balanceStatus(u))) throw Fail.bad("BALANCE_INACTIVE", "Please set a payment password first");
        return u;
    }

    /** A top-up order, paid with a debit card (the first active one preselected). */
    static Order topUp(State st, User u, String kind, java.math.BigDecimal amount, String title) {
        Order o = Wallet.newOrder(st, kind, u, amount, title);
        o.onlyDebit = true;
        o.itemId = null;
        for (String id : Wallet.activeItems(u)) {
            Card c = Wallet.card(u, id);
            if (o.itemId == null && c != null && "DebitCard".equals(c.type)) o.itemId = id;
        }
        return o;
    }

    static Map<String, Object> balanceTx(StandInServer s, BalanceTx t) {
        return obj("href", s.href(V1 + "/balance/transactions/" + t.id), "id", t.orderId,
                "amount", (t.amount.signum() < 0 ? "" : "+") + Wallet.fmt(t.amount), "title", t.title,
                "transactionType", t.type, "balanceAccountMoneyFlow", t.flow, "payMethod", t.payMethod,
                "postBalance", Wallet.fmt(t.postBalance), "remark", t.remark, "createTime", t.createTime);
    }

    /** TransactionInfo.total: the income and spending of the order's month. */
    static Map<String, Object> monthTotal(List<Order> all, Order of, User u) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(of.createTime);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        java.math.BigDecimal in = java.math.BigDecimal.ZERO;
        java.math.BigDecimal out = java.math.BigDecimal.ZERO;
        for (Order o : all) {
            c.setTimeInMillis(o.createTime);
            if (c.get(Calendar.YEAR) != year || c.get(Calendar.MONTH) != month || !o.status.endsWith("SUCCESS")) continue;
            String signed = Wallet.signed(o, u);
            if (signed.startsWith("+")) in = in.add(new java.math.BigDecimal(signed.substring(1)));
            else out = out.add(new java.math.BigDecimal(signed.substring(1)));
        }
        return obj("year", year, "month", month + 1, "monthly_total_income", Wallet.fmt(in),
                "monthly_total_expenditure", Wallet.fmt(out));
    }
}
