package au.com.valbera.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.design.widget.TabLayout;

import au.com.valbera.customer.fragment.TransactionDetailFragment;
import au.com.valbera.customer.util.PermissionUtils;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {
    private Phone phone;
    private State.User me;
    private State.User friend;

    @After
    public void tearDown() {
        phone.stop();
    }

    /** A later start of a user who added a debit card and set the pay password; a friend holds an account too. */
    private void start() {
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        phone.print = true;
        me = phone.savedLogin("0412345678", "secret1");
        seed(phone.server.state, me, "100.00");
        friend = phone.server.state.addUser("61", "0498765432", "bo@mail.example", "secret2", "Bo", "Chan");
        seed(phone.server.state, friend, "5.00");
        phone.launch();
    }

    static void seed(State state, State.User u, String balance) {
        State.Card c = new State.Card();
        c.id = state.newId("CA");
        c.serialNo = "02";
        c.number = "4111111111111111";
        c.name = u.firstName;
        c.bank = "Harbour Bank";
        c.scheme = "VISA";
        c.type = "DebitCard";
        c.logo = "bank-harbour.png";
        c.status = "active";
        u.cards.add(c);
        u.payPassword = "123456";
        u.balance = new BigDecimal(balance);
    }

    private void wallet() {
        TabLayout tabs = phone.view(R.id.tlMenus);
        tabs.getTabAt(2).select();
        phone.settle();
    }

    @Test
    public void transferToAnAccountByPhoneNumber() {
        start();
        wallet();
        phone.tap(R.id.tvTransfer).tap(R.id.llTransfer2Account);
        phone.type(R.id.cxPhoneNumber, "0498765432").tap(R.id.btnNext);
        phone.keys("12.5").type(R.id.edtRemark, "lunch").tap(R.id.btnPay);
        phone.tap(R.id.btn_password_confirm).keys("123456").settle();

        assertNotNull(phone.screen(), phone.fragment(TransactionDetailFragment.class));
        assertEquals(0, new BigDecimal("87.50").compareTo(me.balance));
        assertEquals(0, new BigDecimal("17.50").compareTo(friend.balance));
    }
}
