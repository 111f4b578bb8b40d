/*
 * An AssetManager that resolves every file name against the internal assets.
 */
package de.belrivex.zombiewars.util;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;

/**
 * The game's AssetManager; every asset it loads lies in the internal (Android assets) files.
 */
public class InternalAssetManager extends AssetManager {

	public InternalAssetManager() {
		super(new InternalFileHandleResolver());
	}

	/**
	 * Declared synchronized, so adding an asset that is already loaded holds the manager's lock.
	 */
	@Override
	public synchronized <T> void addAsset(String fileName, Class<T> type, T asset) {
		super.addAsset(fileName, type, asset);
	}
}
