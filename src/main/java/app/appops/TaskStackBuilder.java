/*
 * Builds an ordered list of intents for a back stack and launches them as one new task. The parent
 * walks insert each parent ahead of those already found, so the root ends up first and the child
 * last. addNextIntent appends, and startActivitiesWithBundle launches the list with task-clearing
 * flags on the first intent.
 */
package app.appops;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;

public final class TaskStackBuilder implements Iterable<Intent> {
    private final Context context;
    private final ArrayList<Intent> intents = new ArrayList<>();

    public interface ParentActivity {
        Intent getParentActivityIntent();
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    private TaskStackBuilder(Context context) {
        this.context = context;
    }

    public TaskStackBuilder addNextIntent(Intent nextIntent) {
        this.intents.add(nextIntent);
        return this;
    }

    public TaskStackBuilder addParentStack(Activity sourceActivity) {
        Intent parent;
        // An activity implementing ParentActivity may name its own parent; NavUtils metadata is
        // used when it returns null.
        if (sourceActivity instanceof ParentActivity) {
            parent = ((ParentActivity) sourceActivity).getParentActivityIntent();
        } else {
            parent = null;
        }
        if (parent == null) {
            parent = NavUtils.getParentActivityIntent(sourceActivity);
        }
        if (parent != null) {
            ComponentName target = parent.getComponent();
            if (target == null) {
                // An implicit parent intent is resolved to a component so that its own parents can
                // be looked up.
                target = parent.resolveActivity(this.context.getPackageManager());
            }
            addParentStacksFromName(target);
            addNextIntent(parent);
        }
        return this;
    }

    public TaskStackBuilder addParentStacksFromName(ComponentName sourceActivityName) {
        // Each parent is inserted at the same index, pushing earlier ones right: walking from C
        // with parents C→B→A, B goes in at insertAt, then A goes in before it, giving A, B.
        int insertAt = this.intents.size();
        while (true) {
            try {
                Intent parent = NavUtils.getParentActivityIntent(this.context, sourceActivityName);
                if (parent == null) {
                    return this;
                }
                this.intents.add(insertAt, parent);
                sourceActivityName = parent.getComponent();
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
                // A component in the metadata that cannot be found aborts the walk; parents
                // inserted before it stay in the list.
                throw new IllegalArgumentException(e);
            }
        }
    }

    public void startActivities() {
        startActivitiesWithBundle(null);
    }

    public void startActivitiesWithBundle(Bundle options) {
        if (this.intents.isEmpty()) {
            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot startActivities");
        }
        Intent[] intents = this.intents.toArray(new Intent[this.intents.size()]);
        // Only a copy of the first intent gets the task flags, so the stored intent is left as
        // added.
        intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        // If the batch start returns false, only the top intent is started, in a new task.
        if (!ContextCompat.startActivities(this.context, intents, options)) {
            Intent topIntent = new Intent(intents[intents.length - 1]);
            topIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(topIntent);
        }
    }

    @Override
    @Deprecated
    public Iterator<Intent> iterator() {
        return this.intents.iterator();
    }
}
