/*
 * Shows a row of clickable tabs whose labels are message keys looked up in game.msg, framed by
 * border images from the game.brd atlas. redraw discards and rebuilds every child from the tab
 * list and the active index. It runs when the bar gets a parent and whenever the active tab
 * changes. Clicking a label makes that tab active, which redraws and then notifies the listener.
 * addTab does not redraw, so tabs added after attaching appear at the next redraw.
 */
package de.belrivex.zombiewars.screens.components;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import de.belrivex.zombiewars.ZombieWars;

import java.util.ArrayList;
import java.util.List;

public class TabBar extends Group {

    /**
     * Message keys in display order; a key's index is its tab number.
     */
    protected List<String> tabs = new ArrayList<>();
    protected int activeTab = 0;
    protected OnTabSelectListener tabSelectListener;
    private final ZombieWars game;

    public TabBar(ZombieWars game) {
        this.game = game;
        this.setHeight(60f);
    }

    public void addTab(String name) {
        this.tabs.add(name);
    }

    public int getActiveTab() {
        return activeTab;
    }

    /**
     * Passing the current index, as a click on the active tab does, changes nothing; an index past
     * the list highlights no label. The redraw runs before the listener, so the listener sees the
     * new layout and getActiveTab value.
     */
    public void setActiveTab(int activeTab) {
        if(this.activeTab != activeTab) {
            this.activeTab = activeTab;
            this.redraw();
            if (this.tabSelectListener != null)
                this.tabSelectListener.tabSelected(this);
        }
    }

    public void redraw() {
        this.clearChildren();
        // Each tab takes a 180-pixel slot; tab i's label starts at x 50 + 180i and is 140 pixels
        // wide.
        int tab = 0;
        for(String tabName : this.tabs) {
            Label text = new Label(game.msg.get(tabName), (tab == this.activeTab ? this.game.goldFontStyle : this.game.whiteFontStyle));
            text.setPosition(50+(tab*180), 30f);
            text.setFontScale(.75f);
            text.setWidth(140);
            text.setAlignment(Align.center);
            text.setTouchable(Touchable.enabled);
            final int finalTab = tab;
            text.addListener(new ClickListener() {
               @Override
               public void clicked(InputEvent event, float x, float y) {
                   setActiveTab(finalTab);
               }
            });
            this.addActor(text);

            // Left edge pieces are drawn only for the first tab and the active one.
            if (tab == 0 || tab == this.activeTab) {
                Image leftImg = new Image(this.game.brd.findRegion("left"));
                leftImg.setPosition(20 + (tab * 180), 25f);
                leftImg.setHeight(70f);
                this.addActor(leftImg);
                Image topLeftImg = new Image(this.game.brd.findRegion("topleft"));
                topLeftImg.setPosition(20 + (tab * 180), 95f);
                this.addActor(topLeftImg);
            }

            Image topImg = new Image(this.game.brd.findRegion("top"));
            topImg.setPosition(46+(tab*180),95f);
            // tab is incremented here, so the next two checks compare the following index with
            // activeTab. With activeTab 1, tab 0 gets a 180-pixel top and no right edge. Every
            // other tab gets a 160-pixel top and a right edge at 200 + 180i.
            tab++;
            if(tab != this.activeTab) {
                topImg.setWidth(160f);
            } else {
                topImg.setWidth(180f);
            }
            this.addActor(topImg);

            if (tab != this.activeTab) {
                Image rightImg = new Image(this.game.brd.findRegion("right"));
                rightImg.setPosition(200 + (tab-1) * 180, 25f);
                rightImg.setHeight(70f);
                this.addActor(rightImg);

                Image topRightImg = new Image(this.game.brd.findRegion("topright"));
                topRightImg.setPosition(200 + (tab-1) * 180, 95f);
                this.addActor(topRightImg);
            }

        }
        // The bottom line is split in two, leaving a gap under the active tab. With activeTab 1,
        // the left piece runs from x −2 to 223, and the right piece runs from 381 to 778.
        Image bottomLeftImg = new Image(this.game.brd.findRegion("bottom"));
        bottomLeftImg.setWidth(((this.activeTab)*180)+45);
        bottomLeftImg.setPosition(-2f,5f);
        this.addActor(bottomLeftImg);

        Image bottomRightImg = new Image(this.game.brd.findRegion("bottom"));
        bottomRightImg.setPosition(11+(this.activeTab*180)+190,5f);
        bottomRightImg.setWidth(778 - bottomRightImg.getX());
        this.addActor(bottomRightImg);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
    }

    @Override
    protected void setParent(Group parent) {
        super.setParent(parent);
        // parent is null when the bar is removed from its group
        if (parent != null) {
            this.setWidth(parent.getWidth()-5);
            this.redraw();
        }
    }

    public OnTabSelectListener getTabSelectListener() {
        return tabSelectListener;
    }

    public void setTabSelectListener(OnTabSelectListener tabSelectListener) {
        this.tabSelectListener = tabSelectListener;
    }
}
