/*
 * Holds one social sign-in profile as ten plain String fields, all null until a setter fills them.
 * Nothing here checks or links the fields, so setters can run in any order. Because it implements
 * Serializable and no field is transient, Java serialization writes every field, the two phone
 * tokens included.
 */
package au.com.valbera.customer.bean;

import java.io.Serializable;

/**
 * Profile read from a social sign-in, with the tokens of the phone binding steps. type is the
 * provider (Const.SocialAccount).
 */
public class UserSocialProfile implements Serializable {
    private String id;
    private String name;
    private String first_name;
    private String last_name;
    private String email;
    private String photo;
    private String gender;
    private String type;
    /**
     * Only a setter fills this, so anything that reads it before then gets null.
     */
    private String bindPhoneToken;
    private String checkPhoneToken;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBindPhoneToken() {
        return bindPhoneToken;
    }

    public void setBindPhoneToken(String bindPhoneToken) {
        this.bindPhoneToken = bindPhoneToken;
    }

    public String getCheckPhoneToken() {
        return checkPhoneToken;
    }

    public void setCheckPhoneToken(String checkPhoneToken) {
        this.checkPhoneToken = checkPhoneToken;
    }
}
