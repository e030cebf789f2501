/*
 * Lists ItemInfo entries as contact rows, each showing its label and the same add-ringtone action
 * icon. Taps are not handled here: bindItem forwards the row's position to the OnPositionListener
 * given to the constructor, and that listener decides what the position means. The fields are
 * protected, so subclasses can reach the list, context and listener.
 */
package com.peltalio.laguremixdancel.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.listeners.OnPositionListener;
import com.peltalio.laguremixdancel.model.ItemInfo;

import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactHolder> {

    protected List<ItemInfo> contacts;
    protected Context context;
    protected OnPositionListener listener;

    public ContactAdapter(Context context, List<ItemInfo> contacts, OnPositionListener listener) {
        this.context = context;
        this.contacts = contacts;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ContactHolder vh, int position) {
        bindItem(vh, position);
    }

    @Override
    public ContactHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of an exception.
        return contacts != null ? contacts.size() : 0;
    }

    public ContactHolder createHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact, parent, false);

        ContactHolder vh = new ContactHolder(v, viewType);
        return vh;
    }

    /**
     * Each bind replaces the row's click listener, so a recycled holder reports the position it
     * was last bound to, not an earlier one.
     */
    public void bindItem(final ContactHolder viewHolder, final int position) {
        viewHolder.nameView.setText(contacts.get(position).label);
        viewHolder.actionView.setImageResource(R.drawable.ic_add_ringtone_call_dark);
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps do nothing.
                if (listener != null) listener.onPosition(position);
            }
        });
    }

    public static class ContactHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public View cardView;
        public ImageView actionView;

        public ContactHolder(View v, int viewType) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.myTextViewTitle);
            cardView = v.findViewById(R.id.cardView);
            actionView = (ImageView) v.findViewById(R.id.myImageViewAction);
        }
    }
}
