// What merchants and the bank do on the stand-in backend, called by a test or the start: scan pay codes, make collect, order, NFC and web-page orders.
package standin;

import standin.State.Order;

/**
 * QR contents handed to the app's scanner (QRCodeActivity routes by the path segment):
 *   collect code  {base}/customer/v1/collectcodes/{merchantId}  -> PayCollectFragment: GET it (links "order",
 *                 "merchant_detail"), then POST the "order" link with the typed amount
 *   order code    {base}/customer/v1/ordercodes/{orderId}       -> PayConfirmFragment: POST it, answers the OrderInfo
 * An NFC order is the URL {base}/customer/v1/orders/{orderId} (GET: OrderInfo with link "pay"); a web-page
 * order is an order id for UserInfo's "payOrder" link. merchantId is a merchant "id" of seed.json.
 */
public final class MerchantDesk {

    private MerchantDesk() {
    }

    /**
     * The merchant scans a pay code the app shows and charges the amount to its account item; the app's
     * polling then finds it USED and asks for the pay password or fingerprint. Returns the order id;
     * an illegal or already used code throws IllegalArgumentException (and polls as ILLEGAL).
     */
    public static String scanPayCode(StandInServer s, String merchantId, String payCode, String amount) {
        return AccountRoutes.scan(s.state, merchantId, payCode, amount).id;
    }

    /** The merchant's collect code: the customer types the amount. */
    public static String collectCode(StandInServer s, String merchantId) {
        if (Wallet.find(s.state, "merchants", "id", merchantId) == null) {
            throw new IllegalArgumentException("No merchant " + merchantId + " in the seed data");
        }
        return s.href(UserRoutes.V1 + "/collectcodes/" + merchantId);
    }

    /** An order code for this amount, for the customer to scan and pay. */
    public static String orderCode(StandInServer s, String merchantId, String amount) {
        return s.href(UserRoutes.V1 + "/ordercodes/" + order(s, merchantId, amount).id);
    }

    /** An order for this amount handed over by NFC: the URL the terminal's APDU carries. */
    public static String nfcOrder(StandInServer s, String merchantId, String amount) {
        return s.href(Wallet.orderHref(order(s, merchantId, amount)));
    }

    /** An order made on a merchant's web page: its id, for the page's "pay" call (rpay_order_id). */
    public static String webOrder(StandInServer s, String merchantId, String amount) {
        return order(s, merchantId, amount).id;
    }

    /** The status of an order (Const.OrderStatus), e.g. to check a payment went through. */
    public static String orderStatus(StandInServer s, String orderId) {
        Order o = s.state.orders.get(orderId);
        return o == null ? null : o.status;
    }

    /** A payment the customer made at the merchant's till at this time, from the balance (which must cover it). */
    public static String paid(StandInServer s, State.User customer, String merchantId, String amount, long time) {
        Order o = Wallet.merchantOrder(s.state, merchantId, amount, customer);
        o.createTime = time;
        Wallet.pay(s.state, o);
        return o.id;
    }

    /** A transfer the bank books from one customer's balance to another's (the push then goes to the recipient). */
    public static String transfer(StandInServer s, State.User from, State.User to, String amount) {
        Order o = Wallet.newOrder(s.state, "transfer", from, Wallet.amount(amount), "Transfer to " + to.firstName + " " + to.lastName);
        o.toUserId = to.id;
        Wallet.pay(s.state, o);
        return o.id;
    }

    /** The platform hands the customer a coupon of a seed offer (as its coupon centre does), received at this time. */
    public static State.UserCoupon coupon(StandInServer s, State.User customer, String offerId, long receivedAt) {
        State.UserCoupon k = new State.UserCoupon();
        k.number = s.state.newId("CN");
        k.offer = Wallet.find(s.state, "coupons", "id", offerId);
        k.receiveTime = receivedAt;
        synchronized (s.state) {
            customer.coupons.add(k);
        }
        return k;
    }

    /** An order's detail link, as orders and pushes carry it. */
    public static String orderLink(StandInServer s, String orderId) {
        return s.href(UserRoutes.V1 + "/orders/" + orderId);
    }

    private static Order order(StandInServer s, String merchantId, String amount) {
        return Wallet.merchantOrder(s.state, merchantId, amount, null);
    }
}
