/*
 * Feeds a list of Agent records into a RecyclerView as cards. onCreateViewHolder inflates a card
 * and AgentViewHolder looks up its views once; onBindViewHolder fills the texts for a position and
 * wires the card's drive button. That button calls the static driveToLocation, which builds a maps
 * directions link and tries the Google Maps app first, then any app, then shows a toast.
 */
package com.ralvolio.ralvolio_rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class AgentsAdapter extends RecyclerView.Adapter<AgentsAdapter.AgentViewHolder> {
    private Context context;
    IconFontManager iconFontManager;
    private Activity activity;
    private AlertDialog.Builder builder;
    private ArrayList<Agent> agentsList;

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show up once the adapter
     * is notified.
     */
    public AgentsAdapter(Context context, ArrayList<Agent> agentsList) {
        this.context = context;
        this.agentsList = agentsList;
    }

    @Override
    public AgentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        iconFontManager = new IconFontManager();
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the view to the parent itself; the
        // parent is still passed so the card's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.agent_cardview_layout, parent, false);
        AgentViewHolder agentViewHolder = new AgentViewHolder(view);
        return agentViewHolder;
    }

    @Override
    public void onBindViewHolder(final AgentViewHolder holder, int position) {

        final Agent agent = agentsList.get(position);

        holder.tvAgentCountry.setText(agent.agent_country);
        holder.tvAgentName.setText(agent.agent_name);
        holder.tvAgentAddress.setText(agent.agent_address);
        holder.tvAgentPhone.setText(agent.agent_phone);

        // The listener is set on every bind, so a recycled card always acts for the agent now
        // bound to it, captured through the final local.
        holder.ivAgentDriveLocation_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty location string means no coordinates, so a toast is shown instead of
                // opening directions.
                if (agent.agent_location_points.equals("")) {
                    Toast.makeText(context, "عفواً ... لا استطيع تحديد الموقع بدقة", Toast.LENGTH_SHORT).show();
                } else {
                    AgentsAdapter.driveToLocation(view, agent.agent_location_points, agent.agent_name);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        if (agentsList != null) {
            return agentsList.size();
        }
        return 0;
    }

    public static void driveToLocation(View view, String agent_location_points, String agent_name) {
        // Uri.encode escapes the query but keeps letters, digits and parentheses: points 24.7,46.6
        // with name X give daddr=24.7%2C46.6%20(X).
        String addressUrl = "https://maps.google.com/maps?daddr=" + Uri.encode(agent_location_points + " (" + agent_name + ")");
        Intent driveIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(addressUrl));
        // prefer the Google Maps app, fall back to any app that can open the link
        driveIntent.setPackage("com.google.android.apps.maps");
        try {
            view.getContext().startActivity(driveIntent);
        } catch (ActivityNotFoundException e) {
            // A fresh intent is needed because the first one is bound to one package; if nothing
            // handles this one either, the toast is shown and no exception escapes.
            try {
                driveIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(addressUrl));
                view.getContext().startActivity(driveIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(view.getContext(), "قم بتحميل تطبيق جوجل ماب لتتمكن من تنفيذ العملية", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Holds the card's views so findViewById runs once per created view, not on every bind.
     */
    public static class AgentViewHolder extends RecyclerView.ViewHolder {

        public CardView cvAgent;
        public LinearLayout ivAgentDriveLocation_btn;
        public TextView tvAgentCountry, tvAgentName, tvAgentAddress, tvAgentPhone;

        public AgentViewHolder(View view) {
            super(view);

            cvAgent = (CardView) view.findViewById(R.id.cv_agent);

            tvAgentCountry = (TextView) view.findViewById(R.id.tv_agent_country);
            tvAgentName = (TextView) view.findViewById(R.id.tv_agent_name);
            tvAgentAddress = (TextView) view.findViewById(R.id.tv_agent_address);

            tvAgentPhone = (TextView) view.findViewById(R.id.tv_agent_phone);
            ivAgentDriveLocation_btn = (LinearLayout) view.findViewById(R.id.btn_drive_agent_location);


        }
    }
}
