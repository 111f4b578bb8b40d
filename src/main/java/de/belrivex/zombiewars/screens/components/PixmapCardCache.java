/*
 * Renders game cards into 600×800 CPU-side Pixmaps and keeps each result in a map, so a card is
 * drawn only once. The constructor loads the frame, chip and badge images, plus a bitmap font's
 * glyph metrics and glyph sheet. getCardFor then picks one of three layouts by card type: basic
 * energy, the four hero types, or everything else. It stacks images onto a fresh Pixmap and writes
 * text by copying glyph rectangles out of the sheet. Label objects only carry text, style color,
 * scale, position, width and alignment into drawLabel or drawWrapped; they are never added to a
 * stage.
 */
package de.belrivex.zombiewars.screens.components;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.TcgeCard;

import java.util.HashMap;
import java.util.Map;

public class PixmapCardCache {
    /**
     * Rendered cards, with a key per layout: energy cards use front concatenated with element,
     * hero cards use "c" plus id, and all other cards use front. Nothing here removes entries, so
     * the cached Pixmap is the same instance handed to every later caller with that key; disposing
     * or drawing on it changes what those callers get.
     */
    protected Map<String, Pixmap> cache = new HashMap<>();
    private final ZombieWars game;

    /**
     * Full-card backgrounds for energy cards, one per element; energy_generic covers any element
     * not matched.
     */
    private final Pixmap energy_meat;
    private final Pixmap energy_blood;
    private final Pixmap energy_psycho;
    private final Pixmap energy_ghost;
    private final Pixmap energy_cyborg;
    private final Pixmap energy_generic;
    /**
     * Card frames for hero and other cards, chosen by element, with a different fallback in each
     * of the two layouts.
     */
    private final Pixmap deck_none;
    private final Pixmap deck_blood;
    private final Pixmap deck_cyborg;
    private final Pixmap deck_ghost;
    private final Pixmap deck_meat;
    private final Pixmap deck_psycho;
    /**
     * Overlays for hero cards: the info band drawn at (30, 371), the full-size legendary layer,
     * the HP badge and the strip behind the evolves-from line.
     */
    private final Pixmap cardinfo;
    private final Pixmap legendary;
    private final Pixmap hp;
    private final Pixmap head;
    /**
     * Icons for attack costs, withdraw, resistance and weakness; they are always scaled into 25-
     * or 30-pixel squares when drawn.
     */
    private final Pixmap chip_generic;
    private final Pixmap chip_meat;
    private final Pixmap chip_blood;
    private final Pixmap chip_cyborg;
    private final Pixmap chip_ghost;
    private final Pixmap chip_psycho;

    /**
     * Glyph metrics from main.fnt (loaded unflipped) and the matching glyph sheet; text is drawn
     * by copying each glyph's source rectangle out of fontPixmap rather than through a GPU font.
     */
    private final BitmapFont.BitmapFontData fontData;
    private final Pixmap fontPixmap;

    /**
     * Loads every image and the font data once; each Pixmap holds native memory, and a missing or
     * unreadable file makes construction fail.
     */
    public PixmapCardCache(ZombieWars game) {
        this.game = game;

        energy_meat = new Pixmap(Gdx.files.internal("data/energy_meat.png"));
        energy_blood = new Pixmap(Gdx.files.internal("data/energy_blood.jpg"));
        energy_psycho = new Pixmap(Gdx.files.internal("data/energy_psycho.jpg"));
        energy_ghost = new Pixmap(Gdx.files.internal("data/energy_ghost.jpg"));
        energy_cyborg = new Pixmap(Gdx.files.internal("data/energy_cyborg.jpg"));
        energy_generic = new Pixmap(Gdx.files.internal("data/energy_generic.png"));
        deck_none = new Pixmap(Gdx.files.internal("data/deck_none.png"));
        deck_blood = new Pixmap(Gdx.files.internal("data/deck_blood.png"));
        deck_cyborg = new Pixmap(Gdx.files.internal("data/deck_cyborg.jpg"));
        deck_ghost = new Pixmap(Gdx.files.internal("data/deck_ghost.jpg"));
        deck_meat = new Pixmap(Gdx.files.internal("data/deck_meat.png"));
        deck_psycho = new Pixmap(Gdx.files.internal("data/deck_psycho.jpg"));
        cardinfo = new Pixmap(Gdx.files.internal("data/cardinfo.png"));
        legendary = new Pixmap(Gdx.files.internal("data/legendary.png"));
        hp = new Pixmap(Gdx.files.internal("data/hp.png"));
        head = new Pixmap(Gdx.files.internal("data/head.png"));
        chip_generic = new Pixmap(Gdx.files.internal("data/chip_generic.png"));
        chip_meat = new Pixmap(Gdx.files.internal("data/chip_meat.png"));
        chip_blood = new Pixmap(Gdx.files.internal("data/chip_blood.png"));
        chip_cyborg = new Pixmap(Gdx.files.internal("data/chip_cyborg.png"));
        chip_ghost = new Pixmap(Gdx.files.internal("data/chip_ghost.png"));
        chip_psycho = new Pixmap(Gdx.files.internal("data/chip_psycho.png"));

        fontData = new BitmapFont.BitmapFontData(Gdx.files.internal("data/main.fnt"), false);
        fontPixmap = new Pixmap(Gdx.files.internal("data/main.png"));
    }

    /**
     * Copies glyphs left to right from (writeX, writeY), scaling each glyph's size while adding
     * its xoffset and yoffset as they are. writeX is an int, so each advance is truncated: with
     * xadvance 30 and scale 0.75, two glyphs move the pen to 22 and then 44, not 45.
     */
    private void writeTextToPixmap(Pixmap pixmap, float scale, int writeX, int writeY, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            BitmapFont.Glyph glyph = fontData.getGlyph(chars[i]);
            pixmap.drawPixmap(fontPixmap, glyph.srcX, glyph.srcY, glyph.width, glyph.height, writeX + glyph.xoffset, writeY + glyph.yoffset, (int) (glyph.width * scale), (int) (glyph.height * scale));
            writeX += glyph.xadvance * scale;
        }
    }

    /**
     * Sums scaled xadvance values with the same per-glyph truncation as writeTextToPixmap, so the
     * result matches how far that method moves the pen; an empty string gives 0.
     */
    private int getWidth(String text, float fontScale) {
        char[] chars = text.toCharArray();
        int width = 0;
        for (int i = 0; i < chars.length; i++) {
            BitmapFont.Glyph glyph = fontData.getGlyph(chars[i]);
            width += glyph.xadvance * fontScale;
        }
        return width;
    }

    /**
     * Only right alignment changes the start: the text is shifted to end at x + width, so x 490,
     * width 75 and a text width of 44 start at 521. Any other alignment, center included, starts
     * at x. The pixmap color is set from the label and reset to opaque white afterwards.
     */
    private void drawLabel(Pixmap pixmap, Label label) {
        int writeX = (int) label.getX();
        if(label.getLabelAlign() == Align.right) {
            writeX = (int) (label.getWidth() + label.getX() - getWidth(label.getText().toString(), label.getFontScaleX()));
        }
        pixmap.setColor(label.getColor());
        writeTextToPixmap(pixmap, label.getFontScaleX(), writeX, (int) label.getY(), label.getText().toString());
        pixmap.setColor(1, 1, 1, 1);
    }

    /**
     * Lays out the text word by word within the label width, splitting on single spaces. Each new
     * line moves down by the first glyph's unscaled height. A space advance follows every word,
     * including the last, and consecutive spaces give empty words that add only that advance.
     */
    private void drawWrapped(Pixmap pixmap, Label label) {
        int writeX = (int) label.getX();
        int writeY = (int) label.getY();
        String[] words = label.getText().toString().split(" ");
        float fontScale = label.getFontScaleX();
        boolean firstWord = true;
        pixmap.setColor(label.getColor());
        for (String word : words) {
            int width = getWidth(word, fontScale);
            // The first word is always placed, even if it is wider than the label. With width 530
            // and the pen 500 past x, a 40-pixel word gives 540 > 530 and wraps, while a 30-pixel
            // word gives exactly 530 and stays on the line.
            if (!firstWord && (writeX - label.getX() + width) > label.getWidth()) {
                // break line
                writeX = (int) label.getX();
                writeY += fontData.getFirstGlyph().height;
            }
            char[] chars = word.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                BitmapFont.Glyph glyph = fontData.getGlyph(chars[i]);
                pixmap.drawPixmap(fontPixmap, glyph.srcX, glyph.srcY, glyph.width, glyph.height, writeX + glyph.xoffset, writeY + glyph.yoffset, (int) (glyph.width * fontScale), (int) (glyph.height * fontScale));
                writeX += glyph.xadvance * fontScale;
            }
            BitmapFont.Glyph whiteSpaceGlyph = fontData.getGlyph(' ');
            writeX += whiteSpaceGlyph.xadvance * fontScale;
            firstWord = false;
        }
        pixmap.setColor(1, 1, 1, 1);
    }

    /**
     * Each branch checks its own cache key first, then composes the card in drawing order, where
     * later draws cover earlier ones.
     */
    public Pixmap getCardFor(TcgeCard card) {
        Gdx.app.log("ZombieWars", "Drawing " + card.getName("en"));
        if(card.cardType == TcgeCard.CARDTYPE_BASIC_ENERGY) {
            // Energy card
            if (cache.containsKey(card.front + card.element)) {
                return cache.get(card.front + card.element);
            }
            // Energy cards use RGB565, which stores no alpha. The element image is drawn unscaled
            // at the origin, and the name uses the dark style only for ELEMENT_NONE.
            Pixmap rt = new Pixmap(600, 800, Pixmap.Format.RGB565);
            if (card.element == TcgeCard.ELEMENT_MEAT) {
                rt.drawPixmap(energy_meat, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_BLOOD) {
                rt.drawPixmap(energy_blood, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_PSYCHO) {
                rt.drawPixmap(energy_psycho, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_GHOST) {
                rt.drawPixmap(energy_ghost, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_CYBORG) {
                rt.drawPixmap(energy_cyborg, 0, 0);
            } else {
                rt.drawPixmap(energy_generic, 0, 0);
            }
            Label name = new Label(card.getName(this.game.msg.get("language")), (card.element == TcgeCard.ELEMENT_NONE ? this.game.darkFontStyle : this.game.whiteFontStyle));
            name.setFontScale(.75f);
            name.setPosition(35, 728f);
            drawLabel(rt, name);
            cache.put(card.front + card.element, rt);
            return rt;
        } else if(card.cardType == TcgeCard.CARDTYPE_HERO || card.cardType == TcgeCard.CARDTYPE_HEROLV2 || card.cardType == TcgeCard.CARDTYPE_HEROLV3 || card.cardType == TcgeCard.CARDTYPE_RAREHERO) {
            // Unit card
            if (cache.containsKey("c" + card.id)) {
                return cache.get("c" + card.id);
            }
            // The photo comes through the game's callback from card.front; any exception leaves it
            // null, and the card is drawn without a photo.
            Pixmap cardPhoto = null;
            try {
                cardPhoto = new Pixmap(new FileHandle(game.getCallback().getFile(card.front)));
            } catch (Exception ignored) {
            }

            // Unmatched elements fall back to the meat frame here, while the layout for other card
            // types falls back to deck_none.
            Pixmap rt = new Pixmap(600, 800, Pixmap.Format.RGB888);
            if (card.element == TcgeCard.ELEMENT_NONE) {
                rt.drawPixmap(deck_none, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_MEAT) {
                rt.drawPixmap(deck_meat, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_BLOOD) {
                rt.drawPixmap(deck_blood, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_PSYCHO) {
                rt.drawPixmap(deck_psycho, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_GHOST) {
                rt.drawPixmap(deck_ghost, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_CYBORG) {
                rt.drawPixmap(deck_cyborg, 0, 0);
            } else {
                rt.drawPixmap(deck_meat, 0, 0);
            }
            if (cardPhoto != null) {
                // The photo, whatever its size, is stretched into the 540×413 box at (30, 371);
                // cardinfo is then drawn over the same corner.
                rt.drawPixmap(cardPhoto, 0, 0, cardPhoto.getWidth(), cardPhoto.getHeight(), 30, 371, 540, 413);
            }
            rt.drawPixmap(cardinfo, 30, 371);

            Label type = new Label("", this.game.darkFontStyle);
            if (card.cardType == TcgeCard.CARDTYPE_HERO) {
                type.setText(this.game.msg.get("basicUnit"));
            } else if (card.cardType == TcgeCard.CARDTYPE_HEROLV2) {
                type.setText(this.game.msg.get("phase1"));
            } else if (card.cardType == TcgeCard.CARDTYPE_HEROLV3) {
                type.setText(this.game.msg.get("phase2"));
            } else if (card.cardType == TcgeCard.CARDTYPE_RAREHERO) {
                type.setText(this.game.msg.get("rare"));
            }
            type.setFontScale(.5f);
            type.setPosition(40, 393f);
            drawLabel(rt, type);

            // The evolves-from line is drawn only when comesFrom is positive and loadCard returns
            // a card; the head strip is scaled to 500×50 at (35, 730) behind it.
            if (card.comesFrom > 0L) {
                TcgeCard parentCard = this.game.loadCard(card.comesFrom);
                if (parentCard != null) {
                    rt.drawPixmap(head, 0, 0, head.getWidth(), head.getHeight(), 35, 730, 500, 50);
                    Label evolves = new Label(this.game.msg.format("evolvesFrom", parentCard.getName(this.game.msg.get("language"))), this.game.whiteFontStyle);
                    evolves.setFontScale(.5f);
                    evolves.setPosition(35, 722f);
                    drawLabel(rt, evolves);
                }
            }
            // This full-size layer covers everything drawn so far and lies under the HP badge and
            // text drawn after it.
            if (card.cardType == TcgeCard.CARDTYPE_RAREHERO) {
                rt.drawPixmap(legendary, 0, 0);
            }
            rt.drawPixmap(hp, 0, 0, hp.getWidth(), hp.getHeight(), 488, 720, 112, 80);

            Label name = new Label(card.getName(this.game.msg.get("language")), this.game.whiteFontStyle);
            name.setFontScale(.75f);
            name.setPosition(35, 303f);
            drawLabel(rt, name);

            Label hpLabel = new Label(Integer.toString(card.hp), this.game.whiteFontStyle);
            hpLabel.setPosition(488, 730f);
            hpLabel.setWidth(112);
            hpLabel.setAlignment(Align.center);
            drawLabel(rt, hpLabel);

            // each attack takes one line, plus one more if it has a description
            int line = 1;
            for (CardAttack attack : card.getAttacks()) {
                Label attackName = new Label(attack.getName(this.game.msg.get("language")), this.game.whiteFontStyle);
                attackName.setFontScale(.75f);
                // Rows are 50 pixels apart. The attack on line n has its name at y 280 − 50n and
                // its chips starting at 300 − 50n. So the first attack's name sits at 230, with
                // chips at 250 and a description at 180.
                float lineY = 280 - line * 50;
                attackName.setPosition(110, lineY);
                drawLabel(rt, attackName);
                if (attack.dealsDamage()) {
                    Label damage = new Label(Integer.toString(attack.getAttackDmg()), this.game.whiteFontStyle);
                    damage.setFontScale(.75f);
                    damage.setPosition(490, lineY);
                    damage.setWidth(75);
                    damage.setAlignment(Align.right);
                    drawLabel(rt, damage);
                }
                String attackDesc = attack.getDesc(this.game.msg.get("language"));
                int lastLine;
                // Null and empty descriptions both take no extra line.
                if (attackDesc != null && !"".equals(attackDesc)) {
                    lastLine = line + 1;
                    Label descLabel = new Label(attackDesc, this.game.whiteFontStyle);
                    descLabel.setFontScale(.4f);
                    descLabel.setPosition(100, 280 - lastLine * 50);
                    drawLabel(rt, descLabel);
                } else {
                    lastLine = line;
                }
                // cost chips, three per row
                int chip = 0;
                // Basic and special chips share one counter. With a basic cost of 4, chips go at x
                // 35, 60 and 85 on the first row; the line then advances, so the fourth sits at x
                // 35, y 200 instead of 250.
                for (int i = 0; i < attack.getCostBasic(); i++) {
                    rt.drawPixmap(chip_generic, 0, 0, chip_generic.getWidth(), chip_generic.getHeight(), chip * 25 + 35, 300 - line * 50, 25, 25);
                    if (++chip > 2) {
                        line++;
                        chip = 0;
                    }
                }
                for (int i = 0; i < attack.getCostSpecial(); i++) {
                    // A special type outside the five elements draws no chip but still uses a
                    // slot; every element chip is sampled over chip_generic's dimensions.
                    if (attack.getCostSpecialType() == TcgeCard.ELEMENT_MEAT) {
                        rt.drawPixmap(chip_meat, 0, 0, chip_generic.getWidth(), chip_generic.getHeight(), chip * 25 + 35, 300 - line * 50, 25, 25);
                    } else if (attack.getCostSpecialType() == TcgeCard.ELEMENT_BLOOD) {
                        rt.drawPixmap(chip_blood, 0, 0, chip_generic.getWidth(), chip_generic.getHeight(), chip * 25 + 35, 300 - line * 50, 25, 25);
                    } else if (attack.getCostSpecialType() == TcgeCard.ELEMENT_PSYCHO) {
                        rt.drawPixmap(chip_psycho, 0, 0, chip_generic.getWidth(), chip_generic.getHeight(), chip * 25 + 35, 300 - line * 50, 25, 25);
                    } else if (attack.getCostSpecialType() == TcgeCard.ELEMENT_GHOST) {
                        rt.drawPixmap(chip_ghost, 0, 0, chip_generic.getWidth(), chip_generic.getHeight(), chip * 25 + 35, 300 - line * 50, 25, 25);
                    } else if (attack.getCostSpecialType() == TcgeCard.ELEMENT_CYBORG) {
                        rt.drawPixmap(chip_cyborg, 0, 0, chip_generic.getWidth(), chip_generic.getHeight(), chip * 25 + 35, 300 - line * 50, 25, 25);
                    }
                    if (++chip > 2) {
                        line++;
                        chip = 0;
                    }
                }
                // The next attack starts one line after the name or description line, counted from
                // lastLine, so extra rows from chip wrapping are not added. Two attacks with
                // descriptions put their names at y 230 and 130.
                line = lastLine + 1;
            }

            Label withdraw = new Label(this.game.msg.get("withdraw"), this.game.whiteFontStyle);
            withdraw.setFontScale(.5f);
            withdraw.setPosition(35, 30f);
            drawLabel(rt, withdraw);
            // One 30-pixel generic chip per withdraw point, spaced 30 apart from x 35; zero or a
            // negative count draws none.
            for (int i = 0; i < card.withdraw; i++) {
                rt.drawPixmap(chip_generic, 0, 0, chip_generic.getWidth(), chip_generic.getHeight(), i * 30 + 35, 12, 30, 30);
            }

            Label resistence = new Label(this.game.msg.get("resistence"), this.game.whiteFontStyle);
            resistence.setFontScale(.5f);
            resistence.setPosition(200, 30f);
            drawLabel(rt, resistence);
            // Only the five elements get a chip; any other value leaves just the label.
            if (card.resistence == TcgeCard.ELEMENT_MEAT) {
                rt.drawPixmap(chip_meat, 0, 0, chip_generic.getWidth(), chip_generic.getHeight(), 200, 12, 30, 30);
            } else if (card.resistence == TcgeCard.ELEMENT_BLOOD) {
                rt.drawPixmap(chip_blood, 0, 0, chip_generic.getWidth(), chip_generic.getHeight(), 200, 12, 30, 30);
            } else if (card.resistence == TcgeCard.ELEMENT_PSYCHO) {
                rt.drawPixmap(chip_psycho, 0, 0, chip_generic.getWidth(), chip_generic.getHeight(), 200, 12, 30, 30);
            } else if (card.resistence == TcgeCard.ELEMENT_GHOST) {
                rt.drawPixmap(chip_ghost, 0, 0, chip_generic.getWidth(), chip_generic.getHeight(), 200, 12, 30, 30);
            } else if (card.resistence == TcgeCard.ELEMENT_CYBORG) {
                rt.drawPixmap(chip_cyborg, 0, 0, chip_generic.getWidth(), chip_generic.getHeight(), 200, 12, 30, 30);
            }

            Label weakness = new Label(this.game.msg.get("weakness"), this.game.whiteFontStyle);
            weakness.setFontScale(.5f);
            weakness.setPosition(400, 30f);
            drawLabel(rt, weakness);
            // Same element-to-chip mapping as resistance, at x 400.
            if (card.weakness == TcgeCard.ELEMENT_MEAT) {
                rt.drawPixmap(chip_meat, 0, 0, chip_generic.getWidth(), chip_generic.getHeight(), 400, 12, 30, 30);
            } else if (card.weakness == TcgeCard.ELEMENT_BLOOD) {
                rt.drawPixmap(chip_blood, 0, 0, chip_generic.getWidth(), chip_generic.getHeight(), 400, 12, 30, 30);
            } else if (card.weakness == TcgeCard.ELEMENT_PSYCHO) {
                rt.drawPixmap(chip_psycho, 0, 0, chip_generic.getWidth(), chip_generic.getHeight(), 400, 12, 30, 30);
            } else if (card.weakness == TcgeCard.ELEMENT_GHOST) {
                rt.drawPixmap(chip_ghost, 0, 0, chip_generic.getWidth(), chip_generic.getHeight(), 400, 12, 30, 30);
            } else if (card.weakness == TcgeCard.ELEMENT_CYBORG) {
                rt.drawPixmap(chip_cyborg, 0, 0, chip_generic.getWidth(), chip_generic.getHeight(), 400, 12, 30, 30);
            }

            // The photo's pixels are already copied into rt, and a new photo Pixmap is loaded for
            // every card drawn, so it is released here.
            if (cardPhoto != null) {
                cardPhoto.dispose();
            }
            cache.put("c" + card.id, rt);
            return rt;
        } else {
            // Other card types are keyed by card.front alone, so two such cards with the same
            // front get the same cached image.
            if (cache.containsKey(card.front)) {
                return cache.get(card.front);
            }
            Pixmap cardPhoto = null;
            try {
                cardPhoto = new Pixmap(new FileHandle(game.getCallback().getFile(card.front)));
            } catch (Exception ignored) {
            }

            // Unmatched elements fall back to deck_none in this layout.
            Pixmap rt = new Pixmap(600, 800, Pixmap.Format.RGB888);
            if (card.element == TcgeCard.ELEMENT_NONE) {
                rt.drawPixmap(deck_none, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_MEAT) {
                rt.drawPixmap(deck_meat, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_BLOOD) {
                rt.drawPixmap(deck_blood, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_PSYCHO) {
                rt.drawPixmap(deck_psycho, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_GHOST) {
                rt.drawPixmap(deck_ghost, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_CYBORG) {
                rt.drawPixmap(deck_cyborg, 0, 0);
            } else {
                rt.drawPixmap(deck_none, 0, 0);
            }
            if (cardPhoto != null) {
                rt.drawPixmap(cardPhoto, 0, 0, cardPhoto.getWidth(), cardPhoto.getHeight(), 30, 371, 540, 413);
            }
            Label name = new Label(card.getName(this.game.msg.get("language")), this.game.whiteFontStyle);
            name.setPosition(35, 303f);
            name.setFontScale(.75f);
            drawLabel(rt, name);
            // drawWrapped wraps the description itself, using the label's 530-pixel width from
            // (35, 100).
            Label desc = new Label(card.getDesc(this.game.msg.get("language")), this.game.whiteFontStyle);
            desc.setFontScale(.65f);
            desc.setPosition(35, 100f);
            desc.setWidth(530);
            desc.setWrap(true);
            drawWrapped(rt, desc);
            if (cardPhoto != null) {
                cardPhoto.dispose();
            }
            cache.put(card.front, rt);
            return rt;
        }
    }
}
