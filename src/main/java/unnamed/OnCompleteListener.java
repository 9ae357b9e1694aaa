package unnamed;

import android.support.annotation.NonNull;

/**
 * Listener called when a {@link Task} completes.
 */
public interface OnCompleteListener<TResult> {
    /**
     * Called when the {@link Task} completes.
     * 
     * @param task The completed {@link Task}.
     */
    void onComplete(@NonNull Task<TResult> task);
}
