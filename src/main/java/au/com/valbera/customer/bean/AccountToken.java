package au.com.valbera.customer.bean;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

/**
 * Pay-code secrets: the account code and one salt per account item. expire is in seconds;
 * createTime (ms) is set by the app when the token is stored.
 */
public class AccountToken extends LinkInfo {
    private String token;
    private long expire;
    private long createTime;
    private List<ItemToken> items;

    public String getToken() {
        return token;
    }

    public long getExpire() {
        return expire;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public List<ItemToken> getItems() {
        return items;
    }

    /**
     * The token of the given account item, or null.
     */
    public ItemToken getItemById(String accountItemId) {
        if (items == null || accountItemId == null) return null;
        for (ItemToken item : items) {
            if (accountItemId.equals(item.accountItemId)) return item;
        }
        return null;
    }

    /**
     * JSON form, read back with Gson from the cache.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public static class ItemToken implements Serializable {
        private String accountItemId;
        private String serialNo;
        private String token;

        public String getSerialNo() {
            return serialNo;
        }

        public String getToken() {
            return token;
        }
    }
}
