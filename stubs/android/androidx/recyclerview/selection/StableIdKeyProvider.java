// Replacement for recyclerview-selection's StableIdKeyProvider: keys are the adapter's stable ids of the rows on screen.
package androidx.recyclerview.selection;

import androidx.recyclerview.widget.RecyclerView;

public final class StableIdKeyProvider extends ItemKeyProvider<Long> {
    private final RecyclerView recyclerView;

    public StableIdKeyProvider(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public int getPosition(Long key) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForItemId(key);
        return holder == null ? RecyclerView.NO_POSITION : holder.getAbsoluteAdapterPosition();
    }
}
