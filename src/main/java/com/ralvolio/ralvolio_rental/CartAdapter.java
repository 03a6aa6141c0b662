/*
 * Feeds a RecyclerView with the cart's booking requests plus one summary row at the end.
 * getItemCount reports the list size plus one, and getItemViewType marks the slot at index size as
 * the footer. onCreateViewHolder inflates a layout for that type, and the view holder looks up
 * only that layout's views. onBindViewHolder then fills either a booking card or the cart totals
 * read from the JSON object given to the constructor. Selection state lives in CartActivity:
 * binding reads its is_in_action_mode flag and selectedItems list, the holder reports checkbox
 * clicks back to it, and updateAdapter drops the selected bookings and redraws.
 */
package com.ralvolio.ralvolio_rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartItemViewHolder> {

    private static final String TAG = PropertiesAdapter.class.getName();

    /**
     * Held by reference, so the removals in updateAdapter change the caller's list as well.
     */
    private ArrayList<BookingRequest> bookingRequestsList;
    private Context ctx;
    private AlertDialog.Builder builder;
    ActionMode actionMode;
    private Activity activity;
    /**
     * Cart totals shown by the footer row, read under the keys total_user_currency, user_currency
     * and total_usd.
     */
    JSONObject jo;
    private Session session;
    IconFontManager iconFontManager;
    /**
     * The same object as ctx, cast in the constructor; it supplies the action-mode flag and
     * selection list and receives long clicks on cards.
     */
    CartActivity cartActivity;

    /**
     * Row type codes returned by getItemViewType and switched on when creating and binding
     * holders.
     */
    private class VIEW_TYPES {
        public static final int Header = 1;
        public static final int Normal = 2;
        public static final int Footer = 3;
    }

    public CartAdapter(Context ctx, ArrayList<BookingRequest> bookingRequestsList, JSONObject jo) {
        this.ctx = ctx;
        // The cast throws ClassCastException unless the adapter is built with a CartActivity as
        // its context.
        this.cartActivity = (CartActivity) ctx;
        this.bookingRequestsList = bookingRequestsList;
        this.jo = jo;
        session=new Session(ctx);

    }
    @Override
    public CartItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        iconFontManager = new IconFontManager();

        CartItemViewHolder holder = null;
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Header and Footer both inflate the footer layout, and any other code falls back to the
        // booking card layout; the type is passed on so the holder knows which ids to look up.
        switch (viewType) {
            case VIEW_TYPES.Header:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_item_footer_cardview_layout, parent, false);
                holder = new CartItemViewHolder(view, VIEW_TYPES.Header, cartActivity);
                break;

            case VIEW_TYPES.Normal:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_item_cardview_layout, parent, false);
                holder = new CartItemViewHolder(view, VIEW_TYPES.Normal, cartActivity);
                break;

            case VIEW_TYPES.Footer:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_item_footer_cardview_layout, parent, false);
                holder = new CartItemViewHolder(view, VIEW_TYPES.Footer, cartActivity);
                break;


            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_item_cardview_layout, parent, false);
                holder = new CartItemViewHolder(view, VIEW_TYPES.Normal, cartActivity);

        }

        return holder;

    }

    @Override
    public void onBindViewHolder(final CartItemViewHolder holder, final int position) {
        // Only Normal and Footer are bound below, so a Header holder would keep its layout's
        // default text.
        final int type = getItemViewType(position);
        switch (type) {
            case VIEW_TYPES.Normal:
                // Get the request_id from the current Request object
                final BookingRequest bookingRequest = bookingRequestsList.get(position);
                final int request_id = bookingRequest.request_id;
                // Use Picasso to load the image
                String path = "https://www.stayhost.example/images/booking/" + bookingRequest.request_property_image_path + "/size_01/";
                String filename = bookingRequest.request_property_image;
                String url = path + filename;

                // Picasso loads asynchronously, showing the placeholder until the picture arrives
                // and the platform error icon if the load fails; both callbacks do nothing.
                Picasso.with(ctx)
                        .load(url)
                        .placeholder(R.drawable.pxl)//placeholder image until the picture is loaded
                        .error(android.R.drawable.stat_notify_error)
                        .into(holder.ivPropertyImage, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {

                            }
                        });

                holder.tvPropertyTitle.setText(bookingRequest.property_title);

                // Concatenating with an empty string hands setText a String; an int argument to
                // setText would be taken as a resource id.
                holder.tvPropertyCode.setText(bookingRequest.property_id+"");

                // The icon TextViews draw their glyphs with the Font Awesome font that
                // IconFontManager loads from the app's assets.
                holder.iconCheckIn.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", ctx));
                holder.tvCheckInDate.setText("من : " + bookingRequest.request_check_in_date);

                holder.iconCheckOut.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", ctx));
                holder.tvCheckOutDate.setText("الي : " + bookingRequest.request_check_out_date);
                holder.tvRequestTotal.setText(bookingRequest.request_total_after_discount);
                holder.tvRequestCurrency.setText(bookingRequest.request_currency);
                // The discount block is hidden only when the string is exactly "0"; a value like
                // "0.00" still shows it, with the original total struck through beside the
                // discount.
                if (bookingRequest.request_discount_value.equals("0")){
                    holder.lo_discount.setVisibility(View.GONE);
                }else {
                    holder.lo_discount.setVisibility(View.VISIBLE);
                    holder.tvRequestTotalBeforeDiscount.setText(bookingRequest.request_total);
                    holder.tvRequestTotalBeforeDiscount.setPaintFlags(holder.tvRequestTotalBeforeDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.tvRequestDiscountValue.setText(bookingRequest.request_discount_value);
                }
                // Visibility and checked state are set on every bind because holders are recycled;
                // otherwise a reused card could show the previous booking's check. A booking
                // counts as checked when selectedItems.contains finds it.
                if (cartActivity.is_in_action_mode){
                    holder.cb.setVisibility(View.VISIBLE);
                    holder.cb.setChecked(cartActivity.selectedItems.contains(bookingRequest));
                }else {
                    holder.cb.setVisibility(View.GONE);
                }

                break;

            case VIEW_TYPES.Footer:

                // The toast reports the footer's own position, which equals the number of
                // bookings: with 3 bookings it shows 3.
                holder.tvCartTotal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(ctx, "الحجوزات : " + position, Toast.LENGTH_SHORT).show();
                    }
                });
                try {
                    // getString throws JSONException on a missing key, which skips the remaining
                    // setters; if total_user_currency is absent, neither currency nor the USD line
                    // is filled.
                    holder.tvCartTotal.setText(jo.getString("total_user_currency"));
                    holder.tvCartCurrency.setText(jo.getString("user_currency"));
                    holder.tvCartTotalUSD.setText("المعادل التقريبي بالدولار : "+jo.getString("total_usd")+" دولار أمريكي وربما يختلف قليلاً عن هذا الرقم تبعاً لتغير سعر الصرف من لحظة إلى أخرى");
                    // When the user's currency is already USD, the USD-equivalent line is
                    // collapsed to zero height.
                    if (jo.getString("user_currency").equals("USD")){
                        holder.tvCartTotalUSD.setHeight(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so not even the footer is shown.
        if (bookingRequestsList != null) {
            return bookingRequestsList.size()+1;
            /*NOTE:
             we show (+1) because there is always a Footer view which contains the total_booking and total_booking_usd views*/
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = VIEW_TYPES.Normal;
        // With 3 bookings, positions 0 to 2 are Normal and 3 is Footer; any position past the size
        // keeps the Normal default.
        if (position == bookingRequestsList.size()) {
            // This is the footer section at the end of the list
            viewType = VIEW_TYPES.Footer;
        } else if (position < bookingRequestsList.size()) {
                // It's a regular section
                viewType = VIEW_TYPES.Normal;
        }
        return viewType;
    }
    /**
     * Each selected booking is removed by equals, first match only, from the shared list; the
     * totals in jo are left unchanged.
     */
    public void updateAdapter(ArrayList<BookingRequest> bookingRequestsListSelected){
        //for loop to remove all selected items
        for (BookingRequest d : bookingRequestsListSelected) {
            bookingRequestsList.remove(d);
        }

        // Positions shift after removal, so every row is rebound, the footer included.
        notifyDataSetChanged(); //update listView
    }
    /**
     * Holds the views of either a booking card or the footer; the fields belonging to the other
     * kind stay null.
     */
    public static class CartItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CartActivity cartActivity;

        public CardView cvCartItem;
        public CheckBox cb;

        public ImageView ivPropertyImage;
        public TextView tvPropertyTitle;
        public TextView tvPropertyCode;

        public TextView iconCheckIn;
        public TextView tvCheckInDate;

        public TextView iconCheckOut;
        public TextView tvCheckOutDate;

        public TextView tvRequestTotal;
        public TextView tvRequestCurrency;

        public LinearLayout lo_discount;
        public TextView tvRequestTotalBeforeDiscount;
        public TextView tvRequestDiscountValue;

        public TextView iconRequestMessage;
        public TextView tvRequestMessage;
        public Button btn_request_accept;
        public Button btn_request_refuse;

        public TextView tvCartTotal;
        public TextView tvCartCurrency;
        public TextView tvCartTotalUSD;


        public CartItemViewHolder(View itemView, int ViewType, CartActivity cartActivity) {
            super(itemView);
            this.cartActivity=cartActivity;
            // Long clicks on a card go to CartActivity, which must implement
            // View.OnLongClickListener, while short clicks on the card and its checkbox come to
            // onClick below.
            if (ViewType == VIEW_TYPES.Normal) {
                this.cvCartItem = (CardView) itemView.findViewById(R.id.cv_request);
                cvCartItem.setOnLongClickListener(cartActivity);
                cvCartItem.setOnClickListener(this);
                this.cb = (CheckBox) itemView.findViewById(R.id.check_list_item);
                cb.setOnClickListener(this);
                this.ivPropertyImage = (ImageView) itemView.findViewById(R.id.res_iamge);
                this.tvPropertyTitle = (TextView) itemView.findViewById(R.id.tv_cv_property_title);
                this.tvPropertyCode = (TextView) itemView.findViewById(R.id.tv_cv_property_id);

                this.iconCheckIn = (TextView) itemView.findViewById(R.id.ico_check_in);
                this.tvCheckInDate = (TextView) itemView.findViewById(R.id.tv_check_in_date);

                this.iconCheckOut = (TextView) itemView.findViewById(R.id.ico_check_out);
                this.tvCheckOutDate = (TextView) itemView.findViewById(R.id.tv_check_out_date);

                this.tvRequestTotal = (TextView) itemView.findViewById(R.id.tv_cv_request_total);
                this.tvRequestCurrency = (TextView) itemView.findViewById(R.id.tv_cv_request_currency);


                this.tvRequestDiscountValue = (TextView) itemView.findViewById(R.id.tv_cv_request_discount_value);
                this.tvRequestTotalBeforeDiscount = (TextView) itemView.findViewById(R.id.tv_cv_request_total_before_discount);

                this.iconRequestMessage = (TextView) itemView.findViewById(R.id.ico_request_message);
                this.tvRequestMessage = (TextView) itemView.findViewById(R.id.tv_request_message);
                this.btn_request_accept = (Button) itemView.findViewById(R.id.btn_request_accept);
                this.btn_request_refuse = (Button) itemView.findViewById(R.id.btn_request_refuse);

                this.lo_discount = (LinearLayout) itemView.findViewById(R.id.lo_discount);


            }
            else {
                // Every type other than Normal, Header included, looks up the footer ids.
                this.tvCartTotal = (TextView) itemView.findViewById(R.id.tv_cv_cart_total);
                this.tvCartCurrency = (TextView) itemView.findViewById(R.id.tv_cv_cart_currency);
                this.tvCartTotalUSD = (TextView) itemView.findViewById(R.id.tv_cv_cart_usd_value);
            }

        }

        /**
         * A checkbox click passes the holder's adapter position to CartActivity; that position is
         * -1 (NO_POSITION) while the item is being removed. A card click shows a hint only outside
         * action mode and does nothing inside it.
         */
        @Override
        public void onClick(View v) {
            if (v instanceof CheckBox){
                cartActivity.updateUserSelection(v, getAdapterPosition());
            }else 
            if (v instanceof CardView) {
                if (!cartActivity.is_in_action_mode){
                Toast.makeText(cartActivity, "اضغط ضغطة مطولة لحذف الحجز من سلة حجوزاتك", Toast.LENGTH_SHORT).show();
                }

                }

            }
        }

    }
