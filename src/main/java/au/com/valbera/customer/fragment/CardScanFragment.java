/*
 * Scans a payment card with the card.io camera activity. On API 23 and above, if camera permission
 * is denied it asks for it first and starts the scan only once it is granted. On older versions,
 * or when permission is already held, it scans at once. The result comes back in onActivityResult
 * under REQUEST_SCAN, where the card's number, expiry month and type are read.
 */
package au.com.valbera.customer.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import au.com.valbera.customer.R;
import au.com.valbera.customer.util.Utils;

import io.card.payment.CardIOActivity;
import io.card.payment.CardType;
import io.card.payment.CreditCard;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.fragment_card_scan)
public class CardScanFragment extends BaseFragment {
    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult; a result carrying
     * any other code is ignored.
     */
    private static final int REQUEST_SCAN = 100;
    private static final int PERMISSION_REQUEST_ID = 11;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runtime permission checks exist only from API 23; below that, the camera permission is
        // granted at install time.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                Log.d("", "permission denied to camera - requesting it");
                String[] permissions = {Manifest.permission.CAMERA};
                requestPermissions(permissions, PERMISSION_REQUEST_ID);
            }else {
                goScan();
            }
        }else {
            goScan();
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the user refuses, or the request ends with an empty grantResults, no scan starts and
        // the fragment stays as it is.
        if (requestCode == PERMISSION_REQUEST_ID
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            goScan();
        }
    }

    public void goScan(){

        Intent scanIntent = new Intent(getContext(), CardIOActivity.class);
        // The scan requires the expiry date but not the CVV or postal code, skips card.io's
        // confirmation step and offers no manual-entry fallback.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);

        startActivityForResult(scanIntent, REQUEST_SCAN);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.v("", "onActivityResult(" + requestCode + ", " + resultCode + ", " + intent + ")");
        String resultDisplayStr = "";

        // A cancelled scan, a null intent or a missing scan-result extra fails this check, and
        // nothing is read from the result.
        if (requestCode == REQUEST_SCAN && intent != null && intent.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            CreditCard scanResult = intent.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

            if (scanResult != null) {
                resultDisplayStr += "Card number: " + scanResult.getRedactedCardNumber() + ":"+scanResult.cardNumber +":"+scanResult.expiryMonth+"\n";

                CardType cardType = scanResult.getCardType();
                cardType.imageBitmap(getContext());
                resultDisplayStr += "Card type: " + cardType.name()
                        + " cardType.getDisplayName(null)=" + cardType.getDisplayName(null) + "\n";

                Utils.log("------>"+cardType.name()+":"+scanResult.getRedactedCardNumber());
            }
        }

        CardIOActivity.getCapturedCardImage(intent);

    }
}
