/*
 * Draws a row of vehicle types, each with an image loaded from its URL and its type name, and
 * highlights each entry whose active flag is set. onCreateViewHolder and onBindViewHolder only
 * delegate to newViewHolder and bindItem, which create and expect a VehicleViewHolder. bindItem
 * gives an active entry green text, the medium text appearance, the selected background and the
 * larger square size, and every other entry the normal text colour, the small appearance, the
 * unselected background and the smaller size.
 */
package com.jalnoria.eber.adapter;

import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.jalnoria.eber.MainDrawerActivity;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.models.ServiceRequest;
import com.jalnoria.eber.utils.AppLog;
import com.ondemandbay.brinew.R;

import java.util.ArrayList;

public class VehicleTypeAdapter extends RecyclerView.Adapter {
    private ArrayList<ServiceRequest> vehicles;
    private MainDrawerActivity activity;

    /**
     * Side length in pixels of the image container for inactive and active entries, read once from
     * dimension resources and truncated to whole pixels by the int cast.
     */
    private int minSize, maxSize;

    public VehicleTypeAdapter(MainDrawerActivity activity, ArrayList<ServiceRequest> list) {
        this.activity = activity;
        this.vehicles = list;
        maxSize = (int) activity.getResources().getDimension(R.dimen.vehicle_type_list_size_max);
        minSize = (int) activity.getResources().getDimension(R.dimen.vehicle_type_list_size_min);
    }

    public class VehicleViewHolder extends RecyclerView.ViewHolder {
        ImageView vehicleImage;
        MyFontTextView typeName;
        LinearLayout imageContainer;

        public VehicleViewHolder(View itemView) {
            super(itemView);
            vehicleImage = (ImageView) itemView.findViewById(R.id.ivVehicle);
            typeName = (MyFontTextView) itemView.findViewById(R.id.tvVehicleTypeFancy);
            imageContainer = (LinearLayout) itemView.findViewById(R.id.llVehicalImage);
        }
    }

    @Override
    public int getItemCount() {
        return vehicles.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because newViewHolder is the only source of holders for this adapter.
        bindItem((VehicleViewHolder) holder, position);
    }

    public void bindItem(VehicleViewHolder holder, int position) {
        AppLog.log("VEHICLE_IMAGE", vehicles.get(position).getTypeImageUrl());
        // The image address is taken from getTypeImageUrl() and the label from getTypeName(), exactly as
        // ServiceRequest provides them.
        Glide.with(activity).load(vehicles.get(position).getTypeImageUrl()).dontAnimate().error(R.drawable.ellipse).into(holder.vehicleImage);
        holder.typeName.setText(vehicles.get(position).getTypeName());
        // Both branches set the colour, text appearance, background and size, because holders are
        // reused and any value left unset would carry over from the vehicle the holder showed
        // before.
        if (vehicles.get(position).active) {
            holder.typeName.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.color_app_green, null));
            // The one-argument setTextAppearance exists only from API 23; older devices need the
            // form that takes a Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.typeName.setTextAppearance(R.style.TextAppearanceMedium);
            } else {
                holder.typeName.setTextAppearance(activity, R.style.TextAppearanceMedium);
            }
            holder.imageContainer.setBackground(activity.getResources().getDrawable(R.drawable.selected_car));
            // Changing the fields of the existing layout params makes the container a square of
            // maxSize by maxSize pixels.
            holder.imageContainer.getLayoutParams().height = maxSize;
            holder.imageContainer.getLayoutParams().width = maxSize;

            holder.typeName.setTextAppearance(activity, R.style.TextAppearanceMedium);

        } else {

            holder.typeName.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.color_app_text, null));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.typeName.setTextAppearance(R.style.TextAppearanceSmall);
            } else {
                holder.typeName.setTextAppearance(activity, R.style.TextAppearanceSmall);
            }
            holder.imageContainer.setBackground(activity.getResources().getDrawable(R.drawable.unselected_car));
            // Inactive entries shrink back to a minSize square, undoing the larger size a recycled
            // holder may still carry.
            holder.imageContainer.getLayoutParams().height = minSize;
            holder.imageContainer.getLayoutParams().width = minSize;


        }
    }

    public VehicleViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_vehicle, parent, false);
        return new VehicleViewHolder(v);
    }
}
