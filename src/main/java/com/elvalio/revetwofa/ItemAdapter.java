package com.elvalio.revetwofa;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.revetwofa.database.dto.DataValues;
import com.elvalio.revetwofa.dragList.DragItemAdapter;

import java.util.ArrayList;

/**
 * The home list of accounts: one row of layoutId per DataValues, in the order of the list the
 * caller passes in. Dragging by the grab view reorders that same list. A tap and a long press go
 * to the ClickListener with the row's view and position.
 */
public class ItemAdapter extends DragItemAdapter<DataValues, ItemAdapter.ViewHolder> {

    public interface ClickListener {
        void onItemClicked(View view, int position);

        boolean onItemLongClicked(View view, int position);
    }

    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    private ClickListener mClickListener;
    private TypedArray mIcons;

    /**
     * otherAccountsCount is the number of the user's own accounts (is_register_account 0). The
     * caller shows the placeholder account (2: no name, issuer or logo) only while it is 0.
     */
    public ItemAdapter(ArrayList<DataValues> list, int layoutId, int grabHandleId, boolean dragOnLongPress,
                       Context context, ClickListener clickListener, int otherAccountsCount) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        mClickListener = clickListener;
        mIcons = context.getResources().obtainTypedArray(R.array.logo_icons);
        setItemList(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DataValues dataValues = mItemList.get(position);
        holder.text.setText(dataValues.getAccount_name());
        holder.issuer.setText(dataValues.getIssuer_name());
        // Registration accounts have the app's own logo (as the edit screen shows them); the
        // others the catalogue logo they were saved with. The placeholder has none.
        if (dataValues.getIs_register_account() == 1) {
            holder.image.setImageResource(R.drawable.revesecure);
        } else if (dataValues.getImage_number() >= 0 && dataValues.getImage_number() < mIcons.length()) {
            holder.image.setImageDrawable(mIcons.getDrawable(dataValues.getImage_number()));
        } else {
            holder.image.setImageDrawable(null);
        }
        holder.mGrabView.setVisibility(dataValues.getIs_register_account() == 2 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).getRow_id();
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView text, issuer;
        ImageView image;

        ViewHolder(View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            text = (TextView) itemView.findViewById(R.id.text);
            issuer = (TextView) itemView.findViewById(R.id.issuer);
            image = (ImageView) itemView.findViewById(R.id.image);
        }

        // A row being laid out again has no position for a moment; a touch on it then does nothing.
        @Override
        public void onItemClicked(View view) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                mClickListener.onItemClicked(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onItemLongClicked(View view) {
            return getAdapterPosition() != RecyclerView.NO_POSITION
                    && mClickListener.onItemLongClicked(view, getAdapterPosition());
        }
    }
}
