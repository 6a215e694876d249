/*
 * Checks the purchase module from two sides. The first is SecurityUtils.verifyPurchase against a
 * freshly generated RSA key and a SHA1withRSA signature. The second is the billing screen reached
 * from the toolbar's settings item. The screen test walks from settings to the premium preference
 * to "billFrag", waiting for each fragment by tag. It reads the three price rows and taps the
 * permanent option to show that the click alone leaves the user non-premium.
 */
package chat.myassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aldalio.module.iap.utils.BillUtils;
import com.aldalio.module.iap.utils.SecurityUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The purchase signature check and the premium screen. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest extends AppTestSupport {

    @Test
    public void purchaseVerifiesOnlyWithItsSignatureAndKey() throws Exception {
        // A new 2048-bit key pair is made on each run, and the public key is passed as Base64 of
        // its standard encoded form.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String purchase = "{\"orderId\":\"GPA.1234\",\"productId\":\"premium_permanent\",\"purchaseState\":0}";
        // The exact UTF-8 bytes of the purchase JSON are signed, so any change to the text breaks
        // verification.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(purchase.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        assertTrue(SecurityUtils.INSTANCE.verifyPurchase(key, purchase, signature));
        // Swapping the product id in the JSON while keeping the old signature must fail
        // verification.
        assertFalse(SecurityUtils.INSTANCE.verifyPurchase(key, purchase.replace("premium_permanent", "premium_sub_yearly"), signature));
        assertFalse(SecurityUtils.INSTANCE.verifyPurchase("", purchase, signature));
    }

    /**
     * The option row is asserted visible before its price is read, so a hidden row fails the test
     * instead of yielding its text.
     */
    private static String price(View screen, int option) {
        View row = screen.findViewById(option);
        assertEquals(View.VISIBLE, row.getVisibility());
        return ((TextView) row.findViewById(com.aldalio.module.iap.R.id.price_tv)).getText().toString();
    }

    @Test
    public void premiumScreenListsPricesAndPurchaseStaysUnpaid() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("settingsFrag") != null);
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("settingsFrag");
        // Tapping the premium preference should add the billing fragment under the tag "billFrag".
        settings.findPreference("pref_premium").performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("billFrag") != null);

        View screen = activity.getSupportFragmentManager().findFragmentByTag("billFrag").getView();
        assertEquals(View.VISIBLE, screen.findViewById(com.aldalio.module.iap.R.id.premium_title_tv).getVisibility());
        assertEquals("$4.99 / month", price(screen, com.aldalio.module.iap.R.id.monthly_ll));
        assertEquals("$39.99 / year", price(screen, com.aldalio.module.iap.R.id.yearly_ll));
        assertEquals("$99.99", price(screen, com.aldalio.module.iap.R.id.permanent_ll));

        screen.findViewById(com.aldalio.module.iap.R.id.permanent_ll).performClick();
        // Idling the main looper runs the click's queued work; afterwards the user is still not
        // premium and the permanent row stays on screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BillUtils.INSTANCE.isPremiumUser(activity));
        assertEquals(View.VISIBLE, screen.findViewById(com.aldalio.module.iap.R.id.permanent_ll).getVisibility());
    }
}
