package au.com.valbera.customer.bean;

/**
 * Reply of a top-up authorisation; only its links are read.
 */
public class RechargeResult extends LinkInfo {
}
