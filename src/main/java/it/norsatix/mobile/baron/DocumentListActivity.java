package it.norsatix.mobile.baron;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import it.norsatix.mobile.baron.classes.DatabaseHelper;
import it.norsatix.mobile.baron.classes.ObjDoc;
import it.norsatix.mobile.baron.classes.ObjFamily;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Questa actvity mi visualizza l'elenco documenti (cioè dei pdf scaricati) 
 * visualizzandoli in un elenco ad alberto a 2 livelli
 */
public class DocumentListActivity extends Activity {
    public static final int PERMISSION_REQUEST_CODE = 96;
    Button nextBut,backBut;
	TextView myTitle;
    boolean Edit = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // prima verifico i permessi e poi procedo
	    AndroidPermissions.requestAndroidPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE);

        setContentView(R.layout.doclist);
        
        // inizializzo i bottoni
		myTitle=(TextView)findViewById(R.id.txt_H_Title);  
		myTitle.setText(getString(R.string.TIT_DOCLIST));
		
        nextBut=(Button)findViewById(R.id.bnt_H_Next);
        nextBut.setText(getString(R.string.BTN_MODIFY));
        
        backBut=(Button)findViewById(R.id.bnt_H_Back);
        backBut.setText(getString(R.string.BTN_BACK));
        
        // carico i dati
        loadData();
        
        // istanzio l'elenco
        ExpandableListView l = (ExpandableListView) findViewById(R.id.ExpandableListView01);
        final myExpandableAdapter adapter = new myExpandableAdapter(this, groups, childs);
        l.setAdapter(adapter);
        // intercetto il click su un documento: lo visualizzo oppure, in modalità modifica, lo cancello
        l.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
 
			@Override
			public boolean onChildClick(ExpandableListView parent,  View v, int groupPosition, int childPosition,long id) {
				Uri path;
                // recupero il file selezionato in modo da poterlo poi cancellare o visualizzare
                File file = new File(Environment.getExternalStorageDirectory().toString() + _CONFIG.DOC_DIR, childs.get(groupPosition).get(childPosition).getFilename());
                
				// se è in modalità cancellazione (childrenCount impostato dall'adapter) cancello il PDF ed il record
				if (childs.get(groupPosition).get(childPosition).getChildrenCount()>0){
					// The command captures groupPosition and childPosition, so it acts on whatever
					// sits at those indexes when OK is pressed.
					DocumentListActivity.Command delete = new DocumentListActivity.Command() {
                        
                        @Override
                        public void execute() {
    						// Livello 2: i documenti
                        	if (db.ExistDoc(childs.get(groupPosition).get(childPosition).getIdDoc())){
        						// cancello il file PDF
                        		file.delete();
                        	}
							// cancello il record dal DB
        					db.DeleteDocument(childs.get(groupPosition).get(childPosition).getID());

							// Questo serve per refreshare la pagina 
	                        Intent intent = getIntent();
							// finish() followed by startActivity(getIntent()) rebuilds the list
							// from the database, since the adapter lists are never edited in
							// place.
							finish();
	                        startActivity(intent);
						}
                    };
                    // Cancelling the dialog or pressing NO runs DISMISS, which only closes it; the
                    // file and record are removed only on OK.
                    AlertDialog deletionDialog = createDeletionDialog(v.getContext(),file.getName(), delete);
                    deletionDialog.show();
					
				}else{
	                // se il documento esiste lo visualizzo
	                if (file.exists()){
	                    // Palle strane su Android 7 e superiori
	                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
	                    	path = Uri.fromFile(file);
	                    } else {
    	                    // The authority must equal the package name plus ".provider" as
    	                    // declared for the FileProvider, or getUriForFile throws
    	                    // IllegalArgumentException.
    	                    path = FileProvider.getUriForFile(getApplicationContext(),getApplicationContext().getPackageName() + ".provider", file);
	                    }
	                    
	                    if (path!=null){
	                    	// se il file esiste lo visualizzo
	    					viewPdf(path);
	                    }
	                }else{
	                	// se il file non esiste lo cancello dalla tabella DOCUMENTI
	                	file.delete();
	                	// cancello il record dalla tabella documenti
	    				db.DeleteDocument(childs.get(groupPosition).get(childPosition).getID());

						// Questo serve per refreshare la pagina 
	                    Intent intent = getIntent();
						finish();
	                    startActivity(intent);
	                }
				}
				// Returning false leaves the click unconsumed, so the list view still applies its
				// default handling.
				return false;
			}
        });

	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
            	// Any single denied permission closes the activity, even though the list was
            	// already built in onCreate.
            	for (int result : grantResults) {
            		// se ha dato una negazione killo l'attività
		            if (result == PackageManager.PERMISSION_DENIED) {
		            	finish();
		            }
		        }
                return;
        }
    }

	
	/**
	 * Evento click del pulsante INDIETRO
	 * rimanda all'elenco delle famiglie
	 */
	public void btnBack_HonClick(View view){
		finish();
	}
	
	/**
	 * Evento click del pulsante MODIFICA
	 * abilita il pulsante cancella sui documenti
	 */
	public void btnNext_HonClick(View view) throws IOException{
		// Only the flag flips here; invalidateViews forces getChildView to run again so the delete
		// icons and each child's mode flag follow the new value.
		Edit = !Edit;
        ExpandableListView l = (ExpandableListView) findViewById(R.id.ExpandableListView01);
        l.refreshDrawableState();
        l.invalidateViews();

	}
	
	/**
	 * Visualizza il PDF sul terminale tramite un'applicazione di sistema
	 * Se l'applicazione non è installata da la possibilità di scaricarla dal Google Play
	 */
	private void viewPdf(Uri file) {
		// Se l'app NON è installata potrò poi eseguire la chiamaata al Market di Google con PACKAGE IT
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(file, "application/pdf");
        intent.setFlags ( Intent.FLAG_GRANT_READ_URI_PERMISSION ) ;
        try
        {
            startActivity(intent);
        }
        catch(ActivityNotFoundException e) // se l'app non è installata 
        {
            // chiedo se voglio installare l'app... se si utilizzo la chiamata a Google Play
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.TIT_Error));
            alertDialogBuilder.setMessage(getString(R.string.MSG_APPNOTFOUND));
            alertDialogBuilder.setCancelable(false)
            .setPositiveButton(getString(R.string.BTN_OK), new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int i) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // eseguo la chiamata allo store di Google
                intent.setData(Uri.parse("market://details?id=com.adobe.reader"));
                startActivity(intent);

              }
            });
            
            alertDialogBuilder.setNegativeButton(getString(R.string.BTN_NO), null);
            
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();           
        }
	}
	
	
	// Inizio delle classi relative alla EXPANDABLE LIST ////////////////////////////////////////////////////////////////////
	private ArrayList<String> groups ;
	private ArrayList<ArrayList<ObjDoc>> childs ;
	private DatabaseHelper db;
	
	// startiamo la connessione al DB e carichiamo l'array di dati dalla TABELLA DOCUMENT
	private void loadData(){
    	db = new DatabaseHelper(getApplicationContext()); 
        groups = new ArrayList<String>();
        childs = new ArrayList<ArrayList<ObjDoc>>();
        
        // recupero tutti i documenti legati ad una famiglia
        int totFam = db.CountFamily();
        // With no families, groups and childs stay empty and the list shows nothing.
        if (totFam>0){
	        ArrayList<ObjFamily> ElencoFam = db.selectAllFamily();
	        // groups and childs are filled in step, so index i of both refers to the same family;
	        // the click handler and adapter rely on that pairing.
	        for (int i = 0; i < ElencoFam.size(); i++) {
	        	groups.add(ElencoFam.get(i).getFamDescr());
	        	ArrayList<ObjDoc> ElencoDoc = db.selectAllDocumetbyFam(ElencoFam.get(i).getFamId());
	        	childs.add(ElencoDoc);
	        }
        }
	}
	
	
    // Costruisco l'EXPNADABLE LIST con il relativo Adapter
    public class myExpandableAdapter extends BaseExpandableListAdapter {

        private Context context;
        private ArrayList<String> groups;
        private ArrayList<ArrayList<ObjDoc>> children;

        public myExpandableAdapter(Context context, ArrayList<String> groups,
                ArrayList<ArrayList<ObjDoc>> children) {
            this.context = context;
            this.groups = groups;
            // This stores the activity's childs field, not the children parameter; the two are the
            // same list when built from onCreate.
            this.children = childs;
        }

        public ObjDoc getChild(int groupPosition, int childPosition) {
            return children.get(groupPosition).get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions; with hasStableIds returning true they stay valid only
            // because the list is rebuilt rather than changed in place.
            return childPosition;
        }

        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            
        	ObjDoc child = getChild(groupPosition, childPosition);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.doc_child, null);
            }
            
            TextView childtxt = (TextView) convertView.findViewById(R.id.TextViewChild01);
            String matricola = "";
            // A code is shown in parentheses only when longer than one character, e.g. "A1"
            // becomes "(A1)" while "A" or "" is omitted.
            if (child.getMatricola().length()>1) matricola=String.format("(%s)",child.getMatricola());
            childtxt.setText(String.format("%s %s",child.getDescDoc(),matricola));
            
            ImageView button = (ImageView) convertView.findViewById(R.id.btn_Del);
        	if (Edit){
        		button.setVisibility(View.VISIBLE);
        		// Every drawn child records the current mode, which is what onChildClick reads to
        		// choose between delete and view.
        		child.setChildrenCount(1);
        	}else{
        		button.setVisibility(View.INVISIBLE);
        		child.setChildrenCount(-1);
        	}
            
            return convertView;
            
        }

        public int getChildrenCount(int groupPosition) {
            // A null document list for a group counts as zero children instead of throwing.
            return (children.get(groupPosition) == null) ? 0 : children.get(
                    groupPosition).size();
        }

        public String getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        public int getGroupCount() {
            return groups.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            String group = getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.doc_group, null);
            }
            TextView grouptxt = (TextView) convertView.findViewById(R.id.TextViewGroup);
            grouptxt.setText(group);
            return convertView;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
        
		/**
		 * This is not an adapter callback and nothing in this class calls it.
		 */
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// i click li gestisce il listener impostato in onCreate
			return true;
		}

        public boolean areAllItemsEnabled() { return true; }
        
    }
	
    // Inizializzo il comando di cancellazione
    private static final CommandWrapper DISMISS = new CommandWrapper(Command.NO_OP);
    // Creo il mio evento per la cancellazione
    public static interface Command {
        public abstract void execute();
        Command NO_OP = new Command() {
            @Override
            public void execute() {
            }
        };
    }   
    // Faccio il vero e proprio evento onClick
    public static class CommandWrapper implements DialogInterface.OnClickListener {
        private Command command;
        public CommandWrapper(Command command) {
            this.command = command;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog is dismissed before the command runs, so a command that finishes the
            // activity does not leave it open.
            dialog.dismiss();
            command.execute();
        }
    }
	// Faccio le istruzioni per costruire il DIALOG_DELETE
    public static AlertDialog createDeletionDialog(Context context,String name, Command deleteCommand) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setCancelable(true);
        alertDialog.setTitle(String.format(context.getString(R.string.MSG_DELETE),name));
        alertDialog.setInverseBackgroundForced(true);
        alertDialog.setPositiveButton(context.getString(R.string.BTN_OK), new CommandWrapper(deleteCommand));
        alertDialog.setNegativeButton(context.getString(R.string.BTN_NO), DISMISS);
        return alertDialog.create();
    }    	

}
