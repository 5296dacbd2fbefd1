/*
 * Shows one shop product named by its sku, collects an optional gift recipient and starts a hosted
 * checkout sheet. The recipient Bundle returned by ShopifyRecipientActivity stays in this fragment
 * and is passed back into the form when it is reopened. At click time, checkoutUrl turns the sku
 * and the recipient fields into a one-item cart link with cart attributes, and startCheckout
 * presents that link. The end of the checkout shows a localized message dialog.
 */
package app.lensproduct;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.shopify.checkoutsheetkit.CheckoutException;
import com.shopify.checkoutsheetkit.DefaultCheckoutEventProcessor;
import com.shopify.checkoutsheetkit.ShopifyCheckoutSheetKit;
import com.tortetor.R;
import com.tortetor.billing.ShopifyRecipientActivity;
import com.tortetor.utils.TorteTor;

/**
 * Shop product screen hosted by ShopifyPurchaseActivity: shows the product given by the "sku"
 * argument, lets the buyer add a gift recipient (ShopifyRecipientActivity) and runs the checkout
 * through Shopify Checkout Sheet Kit; the recipient goes along as cart attributes.
 */
public class LensProductFragment extends Fragment {
    /**
     * Request code matched in onActivityResult so that only results from the recipient form are
     * taken.
     */
    static final int RECIPIENT_REQUEST = 1;

    /**
     * Stays empty when the fragment has no arguments or no "sku" key, and then shows an empty
     * title.
     */
    String sku = "";
    /**
     * Null until the form returns RESULT_OK. It then holds the form's extras: the recipientName,
     * recipientEmail and recipientMessage strings and an optional long scheduleDate.
     */
    Bundle recipient = null;
    TextView recipientText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            sku = getArguments().getString("sku", "");
        }
        View view = inflater.inflate(R.layout.lens_product, container, false);
        ((TextView) view.findViewById(R.id.productTitle)).setText(sku);
        recipientText = view.findViewById(R.id.recipientText);
        Button buyButton = view.findViewById(R.id.buyButton);
        buyButton.setText(TorteTor.getLocalizedString(requireContext(), "Purchase"));
        buyButton.setOnClickListener(v -> startCheckout());
        Button giftButton = view.findViewById(R.id.giftButton);
        giftButton.setText(TorteTor.getLocalizedString(requireContext(), "SendAsGift"));
        giftButton.setOnClickListener(v -> openRecipientForm());
        return view;
    }

    void openRecipientForm() {
        Intent intent = new Intent(requireContext(), ShopifyRecipientActivity.class);
        if (recipient != null) {
            // Prefills the form with the recipient entered last time.
            intent.putExtras(recipient);
        }
        startActivityForResult(intent, RECIPIENT_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled form or another request leaves the current recipient and its label
        // unchanged.
        if (requestCode == RECIPIENT_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            recipient = data.getExtras();
            String name = recipient == null ? null : recipient.getString("recipientName");
            // A recipient without a name shows an empty label rather than "null".
            recipientText.setText(name == null ? "" : name);
        }
    }

    String checkoutUrl() {
        // The cart path takes the sku with a quantity of 1 after the colon.
        Uri.Builder builder = Uri.parse("https://vendor.example/cart/" + sku + ":1").buildUpon();
        if (recipient != null) {
            // Each field becomes a query parameter named like attributes[recipientName], and only
            // fields that are set are added. Uri.Builder encodes the brackets and the values.
            for (String key : new String[]{"recipientName", "recipientEmail", "recipientMessage"}) {
                String value = recipient.getString(key);
                if (value != null) {
                    builder.appendQueryParameter("attributes[" + key + "]", value);
                }
            }
            // containsKey is checked first because getLong returns 0 for a missing key, which
            // would send a false date. The date goes out as its decimal number.
            if (recipient.containsKey("scheduleDate")) {
                builder.appendQueryParameter("attributes[scheduleDate]", String.valueOf(recipient.getLong("scheduleDate")));
            }
        }
        return builder.build().toString();
    }

    void startCheckout() {
        Activity activity = requireActivity();
        // The URL is built at click time, so it picks up the recipient chosen most recently.
        ShopifyCheckoutSheetKit.present(checkoutUrl(), activity, new DefaultCheckoutEventProcessor(activity) {
            @Override
            public void onCheckoutCompleted() {
                TorteTor.showMessageDialog(activity, "PurchaseSuccessful");
            }

            @Override
            public void onCheckoutFailed(CheckoutException error) {
                TorteTor.showMessageDialog(activity, "ThereWasAnError");
            }

            // A cancelled checkout closes without any message.
            @Override
            public void onCheckoutCanceled() {
            }
        });
    }
}
