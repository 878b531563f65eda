package au.com.valbera.customer.bean;

/**
 * Entry point of the business pages; only its links are read.
 */
public class BusinessesInfo extends LinkInfo {
}
