/*
 * Render themes read as assets by path through VTM's AssetAdapter, with an empty relative path
 * prefix and no resource provider. Only the menu callback is stored. isMapsforgeTheme always
 * returns false, and the Mapsforge flag setter and the resource provider setter do nothing with
 * their arguments.
 */
package com.garsarel.map.vtm;

import org.oscim.backend.AssetAdapter;
import org.oscim.theme.IRenderTheme.ThemeException;
import org.oscim.theme.ThemeFile;
import org.oscim.theme.XmlRenderThemeMenuCallback;
import org.oscim.theme.XmlThemeResourceProvider;

import java.io.InputStream;

/**
 * Themes for OpenMapTiles vector tiles: VTM's own, and the project's dark one.
 */
public enum EfbVtmThemes implements ThemeFile {

    OPENMAPTILES("vtm/openmaptiles.xml"),
    OPENMAPTILES_DARK("efb/openmaptiles_dark.xml");

    /**
     * Enum constants are singletons, so a menu callback set on a theme is shared by every user of
     * that constant.
     */
    private XmlRenderThemeMenuCallback mMenuCallback;
    private final String mPath;

    EfbVtmThemes(String path) {
        mPath = path;
    }

    @Override
    public XmlRenderThemeMenuCallback getMenuCallback() {
        return mMenuCallback;
    }

    @Override
    public String getRelativePathPrefix() {
        return "";
    }

    @Override
    public InputStream getRenderThemeAsStream() throws ThemeException {
        // Each call opens a new stream on the asset at this theme's path.
        return AssetAdapter.readFileAsStream(mPath);
    }

    @Override
    public XmlThemeResourceProvider getResourceProvider() {
        return null;
    }

    @Override
    public boolean isMapsforgeTheme() {
        return false;
    }

    @Override
    public void setMapsforgeTheme(boolean mapsforgeTheme) {
    }

    @Override
    public void setMenuCallback(XmlRenderThemeMenuCallback menuCallback) {
        mMenuCallback = menuCallback;
    }

    @Override
    public void setResourceProvider(XmlThemeResourceProvider resourceProvider) {
    }
}
