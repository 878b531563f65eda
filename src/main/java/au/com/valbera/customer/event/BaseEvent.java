package au.com.valbera.customer.event;

import java.util.Map;

/**
 * Bus message keyed by 'what', a value from EventType. Each constructor fills only its own fields,
 * so a receiver must read the field that matches the sender's constructor and treat the rest as
 * defaults.
 */
public class BaseEvent {
    public int what;
    public Object object;
    public int arg0;
    public String arg3;
    public String arg4;
    public Map map;

    public BaseEvent() {
    }

    /**
     * only 'what' is stored
     *
     * @param what
     */
    public BaseEvent(int what) {
        this.what = what;
    }

    /**
     * 'what' and 'arg0' are stored
     *
     * @param what
     * @param arg0
     */
    public BaseEvent(int what, int arg0) {
        this.what = what;
        this.arg0 = arg0;
    }

    /**
     * 'what' and 'arg3' are stored
     *
     * @param what
     * @param arg3
     */
    public BaseEvent(int what, String arg3) {
        this.what = what;
        this.arg3 = arg3;
    }

    /**
     * 'what', 'arg4' and 'object' are stored
     *
     * @param what
     * @param arg4
     * @param object
     */
    public BaseEvent(int what, String arg4, Object object) {
        this.what = what;
        this.arg4 = arg4;
        this.object = object;
    }

}
