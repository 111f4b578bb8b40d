/*
 * Asks the player to confirm buying one shop item. The constructor decides what is being sold and
 * fixes the caption and body text before the view exists. onCreate then fills caption, body and
 * price into the layout. The buy button runs the callback set through setOnClick, if any, and
 * always dismisses.
 */
package de.belrivex.zombiewars.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.belrivex.zombiewars.AndroidLauncher;
import de.belrivex.zombiewars.R;
import de.belrivex.zombiewars.pojo.Pack;
import de.belrivex.zombiewars.pojo.ShopItem;
import de.belrivex.zombiewars.pojo.TcgeCard;

public class ShopBuyDialog extends CustomDialog {


    public static ShopBuyDialog create(AndroidLauncher launcher, ShopItem shopItem, final Runnable onClick) {
        ShopBuyDialog dialog = new ShopBuyDialog(launcher, shopItem);
        // The callback is set before show, so it is in place before the user can press the button.
        dialog.setOnClick(onClick);
        dialog.show();
        return dialog;
    }

    private final ShopItem shopItem;
    private final String caption, body;
    protected Runnable onClick;

    public ShopBuyDialog(AndroidLauncher launcher, ShopItem shopItem) {
        super(launcher, R.layout.shopbuydialog);
        this.shopItem = shopItem;
        // The item kind is chosen by priority: pack first, then deck, then card. For example pack
        // 0 and deck 3 shows the deck's name with the generic buyDeck text. Pack and card texts
        // are looked up in the language named by R.string.lang.
        if (shopItem.pack > 0) {
            Pack pack = launcher.loadPack(shopItem.pack);
            caption = pack.getName(launcher.getString(R.string.lang));
            body = pack.getDesc(launcher.getString(R.string.lang));
        } else if (shopItem.deck > 0) {
            caption = launcher.loadDeck(shopItem.deck).name;
            body = launcher.getString(R.string.buyDeck);
        } else {
            TcgeCard card = launcher.loadCard(shopItem.card);
            caption = card.getName(launcher.getString(R.string.lang));
            body = card.getDesc(launcher.getString(R.string.lang));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.caption)).setText(caption);
        ((TextView) findViewById(R.id.body)).setText(body);
        ((TextView) findViewById(R.id.price)).setText(getContext().getString(R.string.coinPrice, shopItem.price));
        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback can be null when the constructor is used without setOnClick. The
                // button then only closes the dialog.
                if (onClick != null) {
                    onClick.run();
                }
                dismiss();
            }
        });
    }

    public void setOnClick(Runnable onClick) {
        this.onClick = onClick;
    }
}
