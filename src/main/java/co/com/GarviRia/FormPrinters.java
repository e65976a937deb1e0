/*
 * Lets the user pick a Bluetooth device and save it as the printer. onCreate registers two
 * broadcast receivers, shows a progress dialog and starts discovery. Each found device is appended
 * to listDevices, which backs the list view. Tapping a row asks for confirmation. validarImpresora
 * then opens an RFCOMM socket on a background thread, prints a short test text and saves the
 * device's address and name in the PRINTER preferences. The worker reports back through handlerOK
 * or handlerError, which run on the main thread. The shared message field carries the error text
 * between the worker and the error dialog.
 */
package co.com.GarviRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class FormPrinters extends Activity {
	
	public static final String TAG = FormPrinters.class.getName();
	
	/**
	 * Name of the preferences file the chosen printer is saved in; MAC and LABEL below are the
	 * keys for the device address and its name.
	 */
	public static final String CONFIG_IMPRESORA = "PRINTER";
	public static final String LABEL_IMPRESORA = "LABEL";
	public static final String MAC_IMPRESORA = "MAC";
	public static final String TIPO_PAPEL = "PAPEL";
	
	private ListViewPrinterAdapter adapter;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Rows for the list view: titulo holds the device address and subTitulo its name. Rows are
	 * only appended, never checked for duplicates, so a device reported more than once shows up
	 * more than once.
	 */
	private ArrayList<ItemListView> listDevices 	= null;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted here run on
	 * that thread.
	 */
	private Handler handler = new Handler();
	ProgressDialog progressDialog;
	
	AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.form_printers);
		addView();
		
		// This class never sets any other result.
		setResult(RESULT_CANCELED);
		
		listDevices = new ArrayList<ItemListView>();
		
		// The adapter holds the same list object, so the receivers only add to listDevices and
		// call notifyDataSetChanged.
		adapter = new ListViewPrinterAdapter(this, listDevices, R.drawable.bluetooth, 3040685);
		final ListView listView = findViewById(R.id.listViewDevices);
		listView.setAdapter(adapter);
		
		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// This filter delivers only ACTION_FOUND to receiver.
		this.registerReceiver(receiver, filter);
		
		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// This filter delivers only ACTION_DISCOVERY_FINISHED to receiver2, so each receiver only
		// ever takes one branch of its identical onReceive.
		this.registerReceiver(receiver2, filter);
			
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Searching.......");
		progressDialog.show();
		// The progress dialog gets at least 18 s. After that the runnable dismisses it and then
		// re-runs every second until onDestroy.
		handler.postDelayed(runnable, 18000);
		
		setListenerListView();		
		
		// Null on a device without Bluetooth; doDiscovery then starts nothing.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Runs after the adapter field is set. On a device without Bluetooth it returns at once
		// and the list stays empty.
		doDiscovery();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();          
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}
		// Both receivers were registered in onCreate and must be unregistered here to match.
		// Removing the runnable ends its one-second rescheduling loop.
		this.unregisterReceiver(receiver); 
		this.unregisterReceiver(receiver2);
		handler.removeCallbacks(runnable);
	}
	
	/**
	 * Cancels a scan that is already running before starting a new one. Results then come only
	 * through the broadcasts registered in onCreate.
	 */
	private void doDiscovery() {
		if (bluetoothAdapter == null) {
			return;
		}
		
		setProgressBarIndeterminateVisibility(true);
		
		// If we're already discovering, stop it
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		
		bluetoothAdapter.startDiscovery();
	}	
	
	// The BroadcastReceiver that listens for discovered devices and
	// hides the progress indicator when discovery is finished
 	private final BroadcastReceiver receiver = new BroadcastReceiver() {		
 		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				if (listDevices != null) {
					// getName can be null for devices that report no name; the row then gets an
					// empty subTitulo.
					String deviceName = device.getName();
					
					ItemListView itemListView = new ItemListView();
					// The address stored here is what validarImpresora later uses as the MAC for
					// the connection.
					itemListView.titulo = device.getAddress();					
					itemListView.subTitulo = deviceName == null ? "" : deviceName;					
					listDevices.add(itemListView);
					adapter.notifyDataSetChanged();
				}
			
				//When discovery is finished, hide the progress indicator
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// The count covers every row added so far, including duplicates.
				Toast.makeText(FormPrinters.this, "Total Dispositivos Encontrados: " + listDevices.size(), Toast.LENGTH_SHORT).show();
				setProgressBarIndeterminateVisibility(false);
			}
		}
	};
	
	// The BroadcastReceiver that listens for discovered devices and
	// hides the progress indicator when discovery is finished
 	private final BroadcastReceiver receiver2 = new BroadcastReceiver() {		
 		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				if (listDevices != null) {
					String deviceName = device.getName();
					
					ItemListView itemListView = new ItemListView();
					itemListView.titulo = device.getAddress();	
					itemListView.subTitulo = deviceName == null ? "" : deviceName;
					listDevices.add(itemListView);
					adapter.notifyDataSetChanged();
				}
			
				//When discovery is finished, hide the progress indicator
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Toast.makeText(FormPrinters.this, "Total Dispositivos Encontrados: " + listDevices.size(), Toast.LENGTH_SHORT).show();
				setProgressBarIndeterminateVisibility(false);
			}
		}
	};
	
 	public void setListenerListView(){
 		ListView listView = findViewById(R.id.listViewDevices); 		
 		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){ 	
 				// position maps straight into listDevices because the adapter shows that list in
 				// the same order.
 				final ItemListView item = listDevices.get(position);
 				
 				AlertDialog.Builder builder = new AlertDialog.Builder(FormPrinters.this);
 				builder.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int which) {
 						// Only starts the worker thread, so the dialog closes without waiting for
 						// the connection.
 						validarImpresora(item);
 						dialog.cancel();
 					}
 				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int which) {
 						dialog.cancel();
 					}
 				});
 				AlertDialog alert = builder.create();
 				// Shows the device name, or the address when the name is empty.
 				alert.setMessage("Connect Printer? " + (item.subTitulo.equals("") ? item.titulo : item.subTitulo) );
 				alert.show();
 				
			}
		});
	}
 	
	/**
	 * Works on a new thread. It returns silently, with no dialog, when there is no adapter,
	 * Bluetooth is off, or the device lookup returns null. Any exception, including a failed
	 * connect, goes to handlerError.
	 */
	public void validarImpresora(final ItemListView item){
		
		new Thread(new Runnable() {
	        @Override
	        public void run() {
	        	BluetoothSocket socket = null;
	        	try {
	            
					// Gives the worker thread a looper; it is quit again before success is
					// reported.
					Looper.prepare();
					
					String mac = item.titulo;
					
					/** UUID del perfil de puerto serie (SPP) */
					UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
					
					BluetoothAdapter blueToothAdapter = BluetoothAdapter.getDefaultAdapter();					
					if(blueToothAdapter == null){
						//Bluetooth not found					
						return;
					}
					if(!blueToothAdapter.isEnabled()){
						//Activar primero el bluetooth
						return;
					}
					
					//Se obtiene el dispositivo remoto por su MAC
					BluetoothDevice blueToothDevice = blueToothAdapter.getRemoteDevice(mac);
					if(blueToothDevice==null){
						return;
					}
					
					//Obtener referencia al socket
					socket = blueToothDevice.createRfcommSocketToServiceRecord(uuid);
					// connect blocks until the link is up or throws, so a device that cannot be
					// reached ends up in the catch block.
					if(socket!=null) socket.connect();
					
					//Espera tras la conexión
					Thread.sleep(2000);
					
					// Edits are staged here but committed only after the test text is written, so
					// a failed write leaves the saved printer unchanged.
					SharedPreferences sp = getSharedPreferences(CONFIG_IMPRESORA, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(MAC_IMPRESORA, item.titulo);
					editor.putString(LABEL_IMPRESORA, item.subTitulo);
					
					OutputStream printerOutputStream = socket.getOutputStream();
					// Sends the address between blank lines, encoded with the platform default
					// charset.
					printerOutputStream.write(("\n\n\nHello World\n"+item.titulo+"\n\n\n").getBytes());
					printerOutputStream.flush();
					printerOutputStream.close();
					
					editor.commit();
					
					Looper.myLooper().quit();
					
					if(socket!=null) socket.close();
					
					// The success dialog's Ok button finishes the activity, so the caller receives
					// RESULT_CANCELED.
					handlerOK.sendEmptyMessage(0);
				
	        	} catch (Exception e) {
					String message = e.getMessage();
					Log.e(TAG, "validarImpresora -> " + message, e);
					try {
						if(socket!=null) socket.close();
					} catch (Exception ignore) {}
					
					// The field is set before the message is sent because handlerError reads it
					// and ignores the Message itself.
					FormPrinters.this.message = "No se pudo Establecer el Dispositivo Seleccionado.";
					if(message!=null) FormPrinters.this.message += "\n\n" + message;
					handlerError.sendEmptyMessage(0);
					
				}
	        	
	        }
	    }).start();
		
	}
	
	/**
	 * Written by the worker thread and read on the main thread by handlerError.
	 */
	private String message = null;
	
	Thread printThread;
	
	/**
	 * Waits printDelay ms and then writes the text. Because the write is in finally, an interrupt
	 * only shortens the wait. Write errors are dropped without a message.
	 */
	public void Imprimiendo(final BluetoothSocket socket, final String textoImprimir){
		printThread = new Thread() {
			@Override
			public void run() {
				try {
					// wait needs the thread object's own monitor, so the lock is taken on this.
					synchronized (this) {
						//Wait given period of time
						wait(printDelay);
					}
				} catch (InterruptedException ex) {
					
				} finally {
					
					try {
						// Closing the stream and then the socket means each socket carries one
						// print.
						OutputStream outputStream  = socket.getOutputStream();
						outputStream.write(textoImprimir.getBytes());
						outputStream.flush();
						outputStream.close();
						
						handlerOK.sendEmptyMessage(0);
						
						if(socket!=null)	
							socket.close();
					} catch (Exception e) {
						try {
							socket.close();
						} catch (Exception ignore) {}
					}
				}			
			}
		};

		printThread.start();
	}
	
	/**
	 * handleMessage ignores what and arg values; any message shows the same connected dialog.
	 */
	private Handler handlerOK = new Handler() {
		public void handleMessage(Message msg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(FormPrinters.this);
			builder.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					finish();
				}
			});
			
			AlertDialog alert = builder.create();
			alert.setMessage("Printer Connected successfully");
			alert.show();
		}
	};
	
	/**
	 * Shows whatever text the worker last put in message.
	 */
	private Handler handlerError = new Handler() {
		public void handleMessage(Message msg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(FormPrinters.this);
			builder.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			
			AlertDialog alert = builder.create();
			alert.setMessage(message);
			alert.show();
		}
	};
	
	/** Indicates how long to wait before printing, in milliseconds. */
	protected int printDelay = 2000;
	
	/**
	 * Set by onStart and cleared by onStop, so the runnable dismisses the dialog only while the
	 * activity is visible.
	 */
	static boolean active = false;
	
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				if(active){
					// The checks stop a dismiss on a closing activity or on a dialog that is
					// already gone.
					if(!isFinishing())
						if(progressDialog!=null)
							if(progressDialog.isShowing())
								progressDialog.dismiss();
				}
			} catch (Exception e) {
				
			}

			// Reschedules itself every 1000 ms until onDestroy cancels it.
			handler.postDelayed(this, 1000);
		}
	};
	
	/**
	 * Runs before the list is set up; it puts a banner ad into the lypropaganda layout and starts
	 * loading it.
	 */
	public void addView(){
		 // Create an ad.
	    adView = new AdView(this);
	    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    adView.setAdSize(AdSize.BANNER);
	    
		LinearLayout linearProp = findViewById(R.id.lypropaganda);	
		linearProp.addView(adView);
		
		// Mostrar el anuncio.
		AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }
	
}
