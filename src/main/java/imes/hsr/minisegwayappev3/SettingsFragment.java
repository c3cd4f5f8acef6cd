/*
 * Lists robots found on the local network, lets the user connect to or disconnect from one through
 * MainActivity, and shows search and connection status. onCreateView builds the layout, loads the
 * saved device list from the activity's preferences, wires the list and buttons, may show a help
 * dialog and starts a scan unless the fragment was recreated. scan runs on a background thread and
 * starts one SearchRoboter per local address; the ISearchRoboter callbacks then update the list
 * and status. onConnected and onDisconnected use lastItemPos to find the tapped row. onPause saves
 * the status text and saved devices, and onResume restores the status.
 */
package imes.hsr.minisegwayappev3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends CustomFragment implements AdapterView.OnItemClickListener, ISearchRoboter {
	final static String pref_devices = "pref_devices";
	final static int intentForDeviceSettingsActivity = 1234;
	final static String pref_savedDevices = "pref_savedDevices";
	final static String help_pairing = "Before you can control the Mini Segway EV3, the robot and your Android device must be connected to the same WiFi. Therefore, the Hotspot functionality of your Android Device is now enabled.";
	SearchRoboter searchRoboter;
	/**
	 * -1 means no row is connected or connecting; otherwise it is the row passed to connect, which
	 * onConnected and onDisconnected use to check, uncheck and name it.
	 */
	int lastItemPos = -1;
	/**
	 * Set only by the dialog's "don't show again" button and never stored in preferences, so it
	 * lasts only as long as this retained instance.
	 */
	boolean isDontShowHelp = false;
	/**
	 * Stays false until the first onPause or setIsRecreate. It decides whether onCreateView clears
	 * the list and scans, and whether onResume restores the status.
	 */
	boolean isRecreated = false;
	DeviceArrayAdapter devices;
	ArrayList<Device> savedDevices;
	ListView listView;
	TextView stat;
	ProgressBar progBar;
	Button btnScan;
	Button btnDisconnect;
	Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("SettingsFragment", "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Log.d("SettingsFragment", "onCreateView");

		// A retained instance keeps devices, lastItemPos and the flags across a configuration
		// change, which is what makes the isRecreated checks meaningful.
		setRetainInstance(true);
		View v;

		DisplayMetrics dispMetrics = new DisplayMetrics();
		((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dispMetrics);
		// For example, 1920x1080 pixels is wider than it is tall and gets the landscape layout; a
		// square display gets portrait.
		if (dispMetrics.widthPixels > dispMetrics.heightPixels) {
			v = inflater.inflate(R.layout.fragmentsettings_land, container, false);
		} else {
			v = inflater.inflate(R.layout.fragmentsettings_port, container, false);
		}

		if (savedInstanceState != null) {
			Log.d("SettingsFragment", "savedInstanceState != null");
		}
		else {
			Log.d("SettingsFragment", "savedInstanceState == null");
		}

		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		handler = new Handler();

		// Preference: devices
		try {
			// If the key is missing, null goes to the deserializer; if that yields null or throws
			// IOException, the check below falls back to an empty list.
			savedDevices = (ArrayList<Device>) ObjectSerializer.deserialize(
							sharedPref.getString(pref_savedDevices, null));
		} catch (IOException e1) {
			Log.d("SettingsFragment", e1.getMessage());
		}
		if (savedDevices == null) {
			savedDevices = new ArrayList<Device>();
		}

		// The adapter is created only once, so a recreated view reattaches the same adapter with
		// the devices already found.
		if (devices == null) {
			devices = new DeviceArrayAdapter(getActivity().getApplicationContext());
		}

		listView = (ListView) v.findViewById(R.id.listView1);
		listView.setAdapter(devices);
		listView.setOnItemClickListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		btnScan = (Button) v.findViewById(R.id.button1);
		btnScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The button text doubles as the search state: onStartSearching sets "stop" and
				// onStopSearching sets "scan", and only "scan" starts a new search.
				if (btnScan.getText().equals("scan")) {
					scan();
				} else if (btnScan.getText().equals("stop")) {
				}
			}
		});

		btnDisconnect = (Button) v.findViewById(R.id.button2);
		btnDisconnect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).disconnect();
			}
		});

		stat = (TextView) v.findViewById(R.id.textView1);

		if (!isRecreated) {
			devices.clear();
		}

		progBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		if (!isDontShowHelp) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle("Help to connect to EV3");
			alertDialogBuilder.setMessage(help_pairing) 
					.setCancelable(false)
					.setPositiveButton("don't show again", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int id)
						{
							dialog.cancel();
							isDontShowHelp = true;
						}
					})
					.setNeutralButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int id)
						{
							dialog.cancel();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		// The scan starts automatically only on first creation, so after rotation the existing
		// list is kept.
		if (!isRecreated) {
			scan();
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("SettingsFragment", "onResume");

		if (isRecreated) {
			SharedPreferences sharedPref = getActivity()
					.getPreferences(Context.MODE_PRIVATE);
			// The key is the text of the setting_statDefault string, the same key onPause writes;
			// that text is also the fallback status.
			String defaultValue = getResources().getString(R.string.setting_statDefault);
			stat.setText(sharedPref.getString(getString(R.string.setting_statDefault), defaultValue));
			Log.d("SettingsFragment", "status restored");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("SettingsFragment", "onPause");
		// After the first pause, later onCreateView calls neither clear the list nor rescan, and
		// onResume restores the status.
		isRecreated = true;

		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(getString(R.string.setting_statDefault), stat.getText().toString());
		try {
			editor.putString(pref_savedDevices,
							ObjectSerializer.serialize(savedDevices));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// commit writes synchronously, so the values are stored before onPause returns.
		editor.commit();
	}

	/**
	 * Writes each device as its own object, in list order, into an app-private file named by key,
	 * replacing any earlier content.
	 */
	public static void createCachedFile(Context ctx, String key, ArrayList<Device> objList)
			throws IOException {
		FileOutputStream fos = ctx.openFileOutput(key, Context.MODE_PRIVATE);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		for (Device d : objList) {
			oos.writeObject(d);
		}
		oos.close();
		fos.close();
	}

	/**
	 * Reads only the first object in the file; the caller must cast it. The finally block closes
	 * the stream even when readObject throws.
	 */
	public static Object readCachedFile(Context ctx, String key) throws IOException,
					ClassNotFoundException {
		FileInputStream fis = ctx.openFileInput(key);
		ObjectInputStream ois = new ObjectInputStream(fis);
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Log.d("SettingsFragment", "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d("SettingsFragment", "onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();

		Log.d("SettingsFragment", "onDetach");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Log.d("SettingsFragment", "onSaveInstanceState");
	}

	private void scan() {
		// The list is emptied on the calling thread before the search thread starts, so the new
		// search begins with an empty list.
		devices.clear();

		// The address lookups and the search starts run off the UI thread. Each SearchRoboter
		// reports back to this fragment, and found devices reach the adapter through
		// onDeviceFound.
		Thread t = new Thread() {
			@Override
			public void run() {
				super.run();
				
				List<InetAddress> addrList = ApManager
						.getIpAddr(getActivity());
				InetAddress subNetMask = ApManager
						.getSubnetMask(getActivity());

				for (int i = 0; i < addrList.size(); i++) {
					SearchRoboter searchRoboter = new SearchRoboter(addrList.get(i), subNetMask);
					searchRoboter.register(SettingsFragment.this);
					searchRoboter.startSearch();
				}
			}
		};
		t.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position,
					long id) {
		// A tap while no row is active starts a connection, and the list stays disabled until a
		// callback re-enables it. A tap on the same row while it is checked disconnects. A tap on
		// any other row while one is active does nothing.
		if (-1 == lastItemPos) {
			listView.setEnabled(false);
			stat.setText("connecting");
			progBar.animate();
			progBar.setVisibility(View.VISIBLE);
			// The position is stored before connect so that onConnected can find the row.
			lastItemPos = position;
			((MainActivity) getActivity()).connect(devices.getItem(position));
			
		} else if (((ListView) parent).isItemChecked(lastItemPos) && (lastItemPos == position)) {
			listView.setEnabled(false);
			stat.setText("disconnecting");
			progBar.animate();
			progBar.setVisibility(View.VISIBLE);
			((MainActivity) getActivity()).disconnect();
			lastItemPos = -1;
		}
	}

	public void onConnected() {
		progBar.clearAnimation();
		progBar.setVisibility(View.GONE);
		listView.setEnabled(true);
		// The name comes from the row stored in onItemClick.
		stat.setText("connected with " + devices.getItem(lastItemPos).getName());
		listView.setItemChecked(lastItemPos, true);
		devices.notifyDataSetChanged();
	}

	public void onDisconnected() {
		progBar.clearAnimation();
		progBar.setVisibility(View.GONE);
		listView.setEnabled(true);
		stat.setText("disconnected");
		// Unchecks the row that onConnected checked.
		listView.setItemChecked(lastItemPos, false);
		// Forget the row whichever way the disconnection came, so the next tap connects again.
		lastItemPos = -1;
		devices.notifyDataSetChanged();
	}

	@Override
	public void onStartSearching() {
		progBar.setVisibility(View.VISIBLE);
		progBar.animate();
		listView.setEnabled(true);
		stat.setText("searching started");

		btnScan.setText("stop");
	}

	@Override
	public void onStopSearching() {
		progBar.clearAnimation();
		progBar.setVisibility(View.GONE);
		listView.setEnabled(true);
		stat.setText("searching stopped");

		btnScan.setText("scan");
	}

	@Override
	public void onDeviceFound(final Device device) {
		// The handler was created on the UI thread in onCreateView, so the adapter is changed only
		// on that thread, even when search threads report devices.
		handler.post(new Runnable() {

			@Override
			public void run() {
				devices.add(device);
				Log.d("DeviceFound", device.getName());
			}
		});
	}

	@Override
	public void setIsRecreate() {
		isRecreated = true;
	}
}
