/*
 * Static helper methods that each forward to a single Android framework or widget call: they
 * create a ResourcesLoader, TouchDelegateInfo or DelegateLastClassLoader, read root window insets,
 * set editor MIME types, save styleable attribute data, or toggle focus flags. The methods hold no
 * state and share nothing. All the working methods are overloads of one name, and the argument
 * types alone pick which one runs.
 */
package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.loader.ResourcesLoader;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.snackbar.BaseTransientBottomBar;

import dalvik.system.DelegateLastClassLoader;

import java.util.Map;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns a new, empty loader on every call; nothing is cached, so two calls never share an
     * instance.
     */
    public static /* bridge */ /* synthetic */ ResourcesLoader m() {
        return new ResourcesLoader();
    }

    /**
     * The result comes from the window the drawer is attached to and may be null while the layout
     * is detached.
     */
    public static /* bridge */ /* synthetic */ WindowInsets m(DrawerLayout drawerLayout) {
        return drawerLayout.getRootWindowInsets();
    }

    public static /* bridge */ /* synthetic */ WindowInsets m(BaseTransientBottomBar.SnackbarBaseLayout snackbarBaseLayout) {
        return snackbarBaseLayout.getRootWindowInsets();
    }

    /**
     * The map is handed to the constructor unchanged; its contents decide which views receive
     * forwarded touches.
     */
    public static /* bridge */ /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * The new loader searches dexPath before asking its parent, the reverse of the usual
     * parent-first order.
     */
    public static /* bridge */ /* synthetic */ DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static /* bridge */ /* synthetic */ void m_2() {
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes to that array show up in the
     * editor info.
     */
    public static /* bridge */ /* synthetic */ void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    /**
     * All six arguments pass through in the same order as the framework method, so callers must
     * supply them in that order.
     */
    public static /* bridge */ /* synthetic */ void m(RecyclerView recyclerView, Context context, int[] attrs, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        recyclerView.saveAttributeDataForStyleable(context, attrs, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    public static /* bridge */ /* synthetic */ void m(ViewPager2 viewPager2, Context context, int[] attrs, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        viewPager2.saveAttributeDataForStyleable(context, attrs, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    /**
     * Marks the app bar as a keyboard-navigation cluster when isCluster is true and clears the
     * mark when false.
     */
    public static /* bridge */ /* synthetic */ void m(AppBarLayout appBarLayout, boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    public static /* bridge */ /* synthetic */ void m(NavigationBarItemView navigationBarItemView, boolean enabled) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(enabled);
    }

    public static /* bridge */ /* synthetic */ void m$1() {
    }
}
