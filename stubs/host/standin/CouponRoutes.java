// Stand-in calls of the backend for coupons: the summary, lists by state, the coupon centre, receiving, deleting, details; and their use on a pay code.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.State.Order;
import standin.State.User;
import standin.State.UserCoupon;
import standin.StandInServer.Fail;

import static standin.StandInServer.obj;
import static standin.UserRoutes.V1;
import static standin.UserRoutes.ID;

class CouponRoutes {

    static final long DAY = 24L * 3600 * 1000;
    /** A coupon with this little time left "will expire". */
    static final long SOON = 3 * DAY;

    static void register(StandInServer s) {
        s.route("GET", V1 + "/coupons", req -> {
            User u = req.user();
            return obj("unusedCount", mine(u, "available").size(),
                    "links", s.links(
                            "unusedCoupons", V1 + "/coupons/available",
                            "usedCoupons", V1 + "/coupons/used",
                            "expiredCoupons", V1 + "/coupons/expired",
                            "couponsCenter", V1 + "/coupons/center"));
        });
        s.route("GET", V1 + "/coupons/(available|used|expired)", req -> {
            User u = req.user();
            List<UserCoupon> all = mine(u, req.group(1));
            List<Object> items = new ArrayList<>();
            for (UserCoupon k : Wallet.slice(all, Wallet.page(req))) items.add(couponInfo(s, u, k));
            int expiring = 0;
            for (UserCoupon k : mine(u, "available")) if (expiry(k) - System.currentTimeMillis() < SOON) expiring++;
            return obj("items", items, "totalElements", all.size(), "couponsToExpireCount", expiring,
                    "links", s.links("next", Wallet.next(req, all)));
        });
        s.route("GET", V1 + "/coupons/center", req -> {
            User u = req.user();
            List<JsonObject> all = new ArrayList<>();
            for (JsonElement e : Wallet.seed(req.state).getAsJsonArray("coupons")) all.add(e.getAsJsonObject());
            List<Object> items = new ArrayList<>();
            for (JsonObject offer : Wallet.slice(all, Wallet.page(req))) {
                Map<String, Object> info = fields(s, offer, System.currentTimeMillis());
                receivable(req.state, u, offer, info);
                info.put("links", s.links("receive", V1 + "/coupons/center/" + Wallet.text(offer, "id")));
                items.add(info);
            }
            return obj("items", items, "totalElements", all.size(), "couponsToExpireCount", 0,
                    "links", s.links("next", Wallet.next(req, all)));
        });
        s.route("POST", V1 + "/coupons/center/" + ID, req -> {
            User u = req.user();
            JsonObject offer = Wallet.find(req.state, "coupons", "id", req.group(1));
            if (offer == null) throw new Fail(404, "COUPON_NOT_FOUND", "This coupon is not on offer");
            UserCoupon k;
            synchronized (req.state) {
                if (left(req.state, offer) <= 0) throw Fail.bad("COUPON_FINISHED", "All of these coupons have been taken");
                if (taken(u, offer) >= offer.get("perUser").getAsInt()) {
                    throw Fail.bad("COUPON_LIMIT", "You have already received this coupon");
                }
                k = new UserCoupon();
                k.number = req.state.newId("CN");
                k.offer = offer;
                k.receiveTime = System.currentTimeMillis();
                u.coupons.add(k);
            }
            return detail(s, u, k);
        });
        s.route("GET", V1 + "/coupons/mine/" + ID, req -> {
            User u = req.user();
            return detail(s, u, coupon(u, req.group(1)));
        });
        s.route("DELETE", V1 + "/coupons/mine/" + ID, req -> {
            User u = req.user();
            synchronized (req.state) {
                u.coupons.remove(coupon(u, req.group(1)));
            }
            return null;
        });
    }

    /** The user's coupons in this state ("available", "used", "expired"), newest first. */
    static List<UserCoupon> mine(User u, String state) {
        List<UserCoupon> list = new ArrayList<>();
        for (UserCoupon k : new ArrayList<>(u.coupons)) if (state.equals(state(k))) list.add(0, k);
        return list;
    }

    static String state(UserCoupon k) {
        return "used".equals(k.state) ? "used" : expiry(k) < System.currentTimeMillis() ? "expired" : "available";
    }

    static long expiry(UserCoupon k) {
        return k.receiveTime + k.offer.get("validDays").getAsInt() * DAY;
    }

    static int taken(User u, JsonObject offer) {
        int n = 0;
        for (UserCoupon k : new ArrayList<>(u.coupons)) if (k.offer == offer) n++;
        return n;
    }

    /** Coupons of this offer still to be had (deleted ones stay taken). */
    static int left(State st, JsonObject offer) {
        int n = offer.get("total").getAsInt();
        synchronized (st) {
            for (User u : st.users.values()) n -= taken(u, offer);
        }
        return n;
    }

    static UserCoupon coupon(User u, String number) {
        for (UserCoupon k : new ArrayList<>(u.coupons)) if (k.number.equals(number)) return k;
        throw new Fail(404, "COUPON_NOT_FOUND", "This coupon was not found");
    }

    /** CouponInfo fields of an offer, valid from the given time for its validDays. */
    static Map<String, Object> fields(StandInServer s, JsonObject offer, long from) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<String> conditions = new ArrayList<>();
        for (JsonElement e : offer.getAsJsonArray("conditionDes")) conditions.add(e.getAsString());
        long to = from + offer.get("validDays").getAsInt() * DAY;
        return obj("name", Wallet.text(offer, "name"), "activityName", Wallet.text(offer, "activityName"),
                "merchantName", Wallet.text(offer, "merchantName"),
                "merchantLogo", Wallet.image(s, Wallet.text(offer, "merchantLogo")),
                "remark", Wallet.text(offer, "remark"), "couponType", offer.get("couponType").getAsInt(),
                "minConsumption", offer.get("minConsumption").getAsDouble(),
                "maxDiscountAmount", offer.get("maxDiscountAmount").getAsDouble(),
                "platformType", Wallet.text(offer, "platformType"), "validRegion", Wallet.text(offer, "validRegion"),
                "conditionDes", conditions, "activeTime", day.format(new Date(from)), "expireTime", day.format(new Date(to)),
                "willExpire", to - System.currentTimeMillis() < SOON);
    }

    /** Whether this user can still receive a coupon of the offer, and whether the offer has run out. */
    static void receivable(State st, User u, JsonObject offer, Map<String, Object> info) {
        boolean finished = left(st, offer) <= 0;
        info.put("haveFinished", finished);
        info.put("enableReceive", !finished && taken(u, offer) < offer.get("perUser").getAsInt());
    }

    static Map<String, Object> couponInfo(StandInServer s, User u, UserCoupon k) {
        Map<String, Object> info = fields(s, k.offer, k.receiveTime);
        info.put("href", s.href(V1 + "/coupons/mine/" + k.number));
        info.put("couponNumber", k.number);
        receivable(s.state, u, k.offer, info);
        info.put("links", s.links("delete", V1 + "/coupons/mine/" + k.number));
        return info;
    }

    static Map<String, Object> detail(StandInServer s, User u, UserCoupon k) {
        return obj("coupon", couponInfo(s, u, k), "couponNumber", k.number, "activityName", Wallet.text(k.offer, "activityName"),
                "links", s.links("share", V1 + "/coupons/mine/" + k.number));
    }

    /**
     * Takes a coupon off a pay-code order: cash takes its value off, discount its percentage (up to
     * maxDiscountAmount), exchange the item up to its value; a platform coupon is the platform's discount,
     * else the merchant's. It is spent when the order is paid.
     */
    static void apply(State st, User u, Order o, String number) {
        UserCoupon k = coupon(u, number);
        if (!"available".equals(state(k))) throw Fail.bad("COUPON_UNAVAILABLE", "This coupon can no longer be used");
        String merchant = Wallet.text(k.offer, "merchant");
        if (merchant != null && !merchant.equals(o.merchantId)) {
            throw Fail.bad("COUPON_NOT_APPLICABLE", "This coupon cannot be used at this merchant");
        }
        BigDecimal min = k.offer.get("minConsumption").getAsBigDecimal();
        if (o.amount.compareTo(min) < 0) {
            throw Fail.bad("COUPON_NOT_APPLICABLE", "Spend at least $" + Wallet.fmt(min) + " to use this coupon");
        }
        BigDecimal value = k.offer.get("value").getAsBigDecimal();
        BigDecimal cap = k.offer.get("maxDiscountAmount").getAsBigDecimal();
        int type = k.offer.get("couponType").getAsInt();
        BigDecimal off = type == 1 ? o.amount.multiply(value).divide(BigDecimal.valueOf(100)) : value;
        if (type == 1 && cap.signum() > 0) off = off.min(cap);
        off = off.min(o.amount).setScale(2, java.math.RoundingMode.HALF_UP);
        o.platformDiscount = BigDecimal.ZERO;
        o.merchantDiscount = BigDecimal.ZERO;
        if ("platform".equals(Wallet.text(k.offer, "platformType"))) o.platformDiscount = off;
        else o.merchantDiscount = off;
        o.couponNumber = k.number;
    }
}
