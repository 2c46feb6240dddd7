/*
 * Platform Activity that also acts as an androidx lifecycle owner and key event dispatcher
 * component, so lifecycle observers and unhandled-key listeners work on it. ReportFragment,
 * injected in onCreate, drives the registry through lifecycle events, and onSaveInstanceState
 * moves it to CREATED before state is saved.
 */
package app.appops;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ReportFragment;

import androidx.collection.SimpleArrayMap;
import androidx.core.view.KeyEventDispatcher;

public class BaseActivity extends Activity implements LifecycleOwner, KeyEventDispatcher.Component {

    private LifecycleRegistry lifecycleRegistry;
    private SimpleArrayMap<Class<Object>,Object> extras=new SimpleArrayMap<>();
    public BaseActivity()
    {
        // Built in the constructor so getLifecycle never returns null, even before onCreate.
        lifecycleRegistry =new LifecycleRegistry(this);
    }

    @Override
    public Lifecycle getLifecycle() {
        return this.lifecycleRegistry;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View decor = getWindow().getDecorView();
        // Listeners on the decor view see the key first; if one consumes it, the view hierarchy
        // never gets it.
        if (decor != null && KeyEventDispatcher.dispatchBeforeHierarchy(decor, event)) {
            return true;
        }
        // KeyEventDispatcher can call back into superDispatchKeyEvent to reach the default
        // Activity handling.
        return KeyEventDispatcher.dispatchKeyEvent(this, decor, this, event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        View decor = getWindow().getDecorView();
        if (decor != null && KeyEventDispatcher.dispatchBeforeHierarchy(decor, event)) {
            return true;
        }
        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean superDispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReportFragment.injectIfNeededIn(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Observers move to CREATED before the state is written, matching the state the activity
        // has once its state is saved.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        super.onSaveInstanceState(outState);
    }
}
