package au.com.valbera.customer.bean;

import java.io.Serializable;

/**
 * Entry of BusinessCityList; the code reads none of its fields.
 */
public class BusinessCity implements Serializable {
}
