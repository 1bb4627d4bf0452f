package com.bravimex.apps.networkbrowser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Fills the intro screen grid with one cell for each server, showing its nickname, or its IP when it has none.
 */
public class NetworkServerAdapter extends ArrayAdapter<NetworkServer> {
	public NetworkServerAdapter(Context context, ArrayList<NetworkServer> servers) {
		super(context, R.layout.server_cell, servers);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = (TextView) super.getView(position, convertView, parent);
		NetworkServer server = getItem(position);
		cell.setText(server.getNickname() == null ? server.getIpAddress() : server.getNickname());
		return cell;
	}
}
