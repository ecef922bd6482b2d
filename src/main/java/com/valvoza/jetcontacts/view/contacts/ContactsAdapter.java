package com.valvoza.jetcontacts.view.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valvoza.jetcontacts.R;
import com.valvoza.jetcontacts.model.Contatti;
import com.valvoza.jetcontacts.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adapter used to show a list of contact items. The items can take one of two view types,
 * a header or a contact item.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder>
    implements View.OnClickListener {

  /**
   * Row 0 is always the sync header, and contact rows follow it. With 3 contacts there are 4 rows,
   * and row 1 shows contact index 0.
   */
  private static final int VIEW_TYPE_HEADER = 0;
  private static final int VIEW_TYPE_CONTACT = 1;
  // Listener
  private Listener mListener;
  // Objects bound to the view holders
  private List<Contatti> mContacts;
  private Map<Long, String> mTitleFields;
  private Map<Long, String> mDescriptionFields;
  // Keep track of the contact being bound to a particular contact view holder
  private Contatti mBoundContact;
  // Layout inflater
  private LayoutInflater mInflater;
  // Whether or not the update is loading
  private boolean mLoading = false;
  // How many items to load
  private int mItemsToLoad = -1;
  // Items loaded until now
  private int mItemsLoaded = -1;

  ContactsAdapter(Context context, List<Contatti> contatti, Map<Long, String> titleFields, Map<Long, String> descriptionFields,
                 Listener listener) {
    mListener = listener;
    mContacts = contatti;
    mTitleFields = titleFields;
    mDescriptionFields = descriptionFields;
    mInflater = LayoutInflater.from(context);
  }

  /**
   * The previous list is emptied before it is replaced. Any caller still holding that list sees it
   * empty.
   */
  public void update(List<Contatti> contatti) {
    mContacts.clear();
    mContacts = contatti;
    notifyDataSetChanged();
  }

  /**
   * Set the update loading state
   *
   * @param loading if update is loading
   * @param syncedItems number of items loaded until now
   * @param totalItems total number of items to load for the current adapter
   */
  void setLoading(boolean loading, int syncedItems, int totalItems) {
    mLoading = loading;
    mItemsLoaded = syncedItems;
    mItemsToLoad = totalItems;
    notifyDataSetChanged();
  }

  @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == VIEW_TYPE_CONTACT) {
      return new ContactViewHolder(
          mInflater.inflate(R.layout.list_item_contact, parent, false));
    } else {
      return new HeaderViewHolder(
          mInflater.inflate(R.layout.list_item_contact_header, parent, false));
    }
  }

  @Override public void onBindViewHolder(ViewHolder holder, int position) {
    if (getItemViewType(position) == VIEW_TYPE_HEADER) {
      ((ContactsAdapter.HeaderViewHolder) holder).bind(mLoading, mItemsLoaded, mItemsToLoad);
    } else {
      // Get model object at the current position
      mBoundContact = mContacts.get(position - 1);
      // Bind view to view holder
      holder.itemView.setTag(position - 1);
      holder.itemView.setOnClickListener(this);
      ((ContactsAdapter.ContactViewHolder) holder).bind(mBoundContact, mTitleFields, mDescriptionFields);
    }
  }

  @Override public int getItemCount() {
    // Return the list size, plus one, which is used for the header
    return mContacts.size() + 1;
  }

  /**
   * Only contact rows get this listener and a tag, so the header never reaches the listener.
   */
  @Override public void onClick(View v) {
    if (v.getTag() != null) {
      int position = (int) v.getTag();
      if (mListener != null) {
        mListener.onContactClicked(mContacts.get(position));
      }
    }
  }

  @Override public int getItemViewType(int position) {
    return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_CONTACT;
  }

  /**
   * Listener to be called when a contact item is clicked on
   */
  interface Listener {
    void onContactClicked(Contatti contact);
  }

  static class HeaderViewHolder extends ViewHolder {
    private Locale mLocale;
    private ProgressBar mProgressBar;
    private TextView mProgressLabel;

    HeaderViewHolder(View itemView) {
      super(itemView);

      mLocale = Utils.getLocale(itemView.getContext());
      mProgressBar = itemView.findViewById(R.id.progress);
      mProgressLabel = itemView.findViewById(R.id.progress_label);
    }

    /**
     * The progress bar follows the loading state alone. The label needs a positive total as well,
     * and then shows synced over total, for example "5/20".
     */
    void bind(boolean loading, int syncedItems, int totalItems) {
      mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
      mProgressLabel.setVisibility(loading && totalItems > 0 ? View.VISIBLE : View.GONE);
      mProgressLabel.setText(String.format(mLocale, "%d/%d", syncedItems, totalItems));
    }
  }

  static class ContactViewHolder extends ViewHolder {
    private View sent;
    private AppCompatTextView clientName;
    private AppCompatTextView clientCompany;
    private AppCompatTextView addingDate;

    ContactViewHolder(View itemView) {
      super(itemView);

      // Get view references
      sent = itemView.findViewById(R.id.sent);
      clientName = itemView.findViewById(R.id.client_name);
      addingDate = itemView.findViewById(R.id.adding_date);
      clientCompany = itemView.findViewById(R.id.client_company);
    }

    void bind(Contatti contatto, Map<Long, String> titleFields, Map<Long, String> descriptionFields) {
      sent.setBackgroundColor(ContextCompat.getColor(itemView.getContext(),
          contatto.isInviato() ? R.color.sent : R.color.unsent));

      if (titleFields.containsKey(contatto.getId())) {
        clientName.setText(titleFields.get(contatto.getId()));
      }

      if (descriptionFields.containsKey(contatto.getId())) {
        clientCompany.setText(descriptionFields.get(contatto.getId()));
      }

      // The formatted date has its "T" separator replaced with "|". A contact without an insertion
      // date shows the current time instead.
      if (contatto.getDataInserimento() != null) {
        addingDate.setText(Utils.DateTime.DATE_HOUR_FORMATTER.format(contatto.getDataInserimento())
            .replace("T", "|"));
      } else {
        addingDate.setText(new Date().toString());
      }

    }
  }

  static class ViewHolder extends RecyclerView.ViewHolder {

    ViewHolder(View itemView) {
      super(itemView);
    }
  }


}
