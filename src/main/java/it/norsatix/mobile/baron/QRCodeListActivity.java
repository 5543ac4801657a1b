/*
 * Shows saved QR codes in an expandable list grouped by strings from the database, and either
 * opens a code in BrowserActivity or, in edit mode, asks to delete it. loadData fills the parallel
 * groups and childs lists that the adapter reads, so group index i in groups matches list i in
 * childs. The Next button flips the shared Edit flag and redraws the rows. getChildView then tags
 * each drawn ObjCode with a children count of 1 or -1, and the child click listener reads that tag
 * to choose between deleting and opening. Deleting restarts the activity so the lists are
 * reloaded.
 */
package it.norsatix.mobile.baron;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import it.norsatix.mobile.baron.classes.DatabaseHelper;
import it.norsatix.mobile.baron.classes.ObjCode;

import java.io.IOException;
import java.util.ArrayList;

public class QRCodeListActivity extends Activity {

	private DatabaseHelper db;
	Button nextBut;
	Button backBut;
	TextView myTitle;
	
	/**
	 * One shared listener for every deletion dialog's negative button: it dismisses the dialog and
	 * runs the empty NO_OP command.
	 */
	private static final CommandWrapper DISMISS = new CommandWrapper(Command.NO_OP);
	private ArrayList<String> groups;
	private ArrayList<ArrayList<ObjCode>> childs;
	
	/**
	 * Edit mode flag, read by getChildView on each redraw; the click listener does not read it
	 * directly but relies on the tag set while drawing.
	 */
	boolean Edit = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.doclist);
                
         myTitle = (TextView)findViewById(R.id.txt_H_Title);
         myTitle.setText(this.getString(R.string.BTN_HISTORY));
         nextBut = (Button)findViewById(R.id.bnt_H_Next);
         nextBut.setText(this.getString(R.string.BTN_MODIFY));
         backBut = (Button)findViewById(R.id.bnt_H_Back);
         backBut.setText(this.getString(R.string.BTN_BACK));
         
         ExpandableListView l = (ExpandableListView) findViewById(R.id.ExpandableListView01);

         // Must run before the adapter is built, since the adapter is handed the groups and childs
         // lists this call creates.
         loadData();
         
         myExpandableAdapter adapter = new myExpandableAdapter(this, groups, childs);
         l.setAdapter(adapter);
         
         l.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {           
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,int childPosition,long id) {
				
				 // A count above zero means the row was last drawn while Edit was true
				 // (getChildView sets 1, otherwise -1), so clicking it deletes instead of opening.
				 if(childs.get(groupPosition).get(childPosition).getChildrenCount()>0){
			    	  //CANCELLO
					 	    	
			    	  AlertDialog dialog = createDeletionDialog(v.getContext(),childs.get(groupPosition).get(childPosition).getCode(),new Command(){
									    public void execute() {
									    	  db.DeleteQR(childs.get(groupPosition).get(childPosition).getId());
									    	  // Restarting with the same intent reruns onCreate
									    	  // and loadData, so the list is rebuilt from the
									    	  // database without the deleted row; the current
									    	  // lists are not edited in place.
									    	  Intent intent = getIntent();
									    	  finish();
									    	  startActivity(intent);
									    	  
											}
										});
		 				dialog.show();
			      	  
			      }else{
			    	  //CHIEDO I DOCUMENTI
			    	  QRCodeListActivity.this.openQR(childs.get(groupPosition).get(childPosition).getCode());
			      }		        
				 
			     // Returning false leaves the click unconsumed by this listener.
			     return false;
			
			}           
         });
    }

    public void btnBack_HonClick(View v) {
        finish();
    }
    
    public void btnNext_HonClick(View v) throws IOException {
        // Toggles edit mode; invalidateViews makes getChildView run again for the visible rows, so
        // both the delete icons and the per-row tags follow the new mode.
        Edit = !Edit;
        ExpandableListView l = (ExpandableListView) findViewById(R.id.ExpandableListView01);
        l.refreshDrawableState();
        l.invalidateViews();
    }
    
    private void openQR(String QRCode) {
    	
    	// The base URL comes from the CONFURL key of the preferences file named in _CONFIG and is
    	// passed together with the code as extras.
    	SharedPreferences settings = getSharedPreferences(_CONFIG.PREFS_NAME, MODE_PRIVATE);     	
    	Intent myIntent = new Intent(getBaseContext(), BrowserActivity.class);
    	myIntent.putExtra("urlDoc" ,settings.getString("CONFURL", ""));
    	myIntent.putExtra("QRCODE" ,QRCode);
    	startActivityForResult(myIntent, 0);
    	
    	
	}
    
	private void loadData(){
        db = new DatabaseHelper(getApplicationContext());
        groups = new ArrayList<String>();
        childs = new ArrayList<ArrayList<ObjCode>>();
        
        // When the count is zero, both lists stay empty and the list shows no groups.
        int totFam = db.CountFamilyQR();
        
        if (totFam > 0) {
        	
        	ArrayList<String> ElencoFam = db.selectAllCode();
        	
        	for (int i = 0; i < ElencoFam.size(); i++) {
        		groups.add(ElencoFam.get(i));   
        		// Each group's rows are fetched with the group string as the key, which keeps
        		// groups and childs the same length.
        		ArrayList<ObjCode> ElencoDoc =  db.selectAllQRbyData(ElencoFam.get(i));
        		childs.add(ElencoDoc);
        	}
        	
        }

	}

    /**
     * Renders each group string as a header and each ObjCode's code as a child row, with a delete
     * icon shown only in edit mode.
     */
    public class myExpandableAdapter extends BaseExpandableListAdapter {
     
      private Context context;
      private ArrayList<String> groups;
      private ArrayList<ArrayList<ObjCode>> children;
        
      public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
        return true;
      }

      public myExpandableAdapter(Context context, ArrayList<String> groups,ArrayList<ArrayList<ObjCode>> children) {
         this.context = context;
         this.groups = groups;
         this.children = childs;
      }
        
      public ObjCode getChild(int groupPosition, int childPosition) {
         return children.get(groupPosition).get(childPosition);
      }
            
      public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
      }
                
      public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,View convertView, ViewGroup parent) {
            
         ObjCode child = getChild(groupPosition, childPosition);
      
         // Inflates only when no recycled view is offered; otherwise the given view is reused and
         // only its text and icon are rebound.
         if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                  
            convertView = inflater.inflate(R.layout.doc_child, null);
         }
         TextView childtxt = (TextView)convertView.findViewById(R.id.TextViewChild01);
         childtxt.setText(child.getCode());
         
         ImageView button = (ImageView)convertView.findViewById(R.id.btn_Del);
         
         // Besides showing the icon, this stores the mode on the ObjCode itself, which is what the
         // click listener checks.
         if (Edit){                     
            button.setVisibility(View.VISIBLE) ;
            child.setChildrenCount(1);
         }else{           
            button.setVisibility(View.INVISIBLE) ;
            child.setChildrenCount(-1);            
         }    
                     
         return convertView;
      }
							
      public int getChildrenCount(int groupPosition) {
         // A null child list for a group is shown as zero rows instead of throwing.
         return children.get(groupPosition) == null ? 0 : children.get(groupPosition).size();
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
                    
      public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
         String group = getGroup(groupPosition);
                  
         if(convertView == null) {
               LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               // LayInflater per il gruppo
               convertView = inflater.inflate(R.layout.doc_group, null);
         }                            
         TextView grouptxt = (TextView)convertView.findViewById(R.id.TextViewGroup);
         grouptxt.setText(group);               
         return convertView;
      }
                                    
      public boolean hasStableIds() {
         return true;
      }
            
      public boolean isChildSelectable(int arg0, int arg1) {
         return true;
      }
    
      public boolean areAllItemsEnabled() {
        return true;
      }
    }
    
    

    public interface Command {
        public static final Command NO_OP =  new Command() {
            public void execute() {
            }
        };
        public void execute();
    }
    
    /**
     * Adapts a Command to a dialog button: the dialog is dismissed first, then the command runs.
     */
    public static class CommandWrapper implements DialogInterface.OnClickListener {
        private Command command;

        public CommandWrapper(Command command) {
            this.command = command;
        }

        public void onClick(DialogInterface dialog, int which) {
        	dialog.dismiss();
        	command.execute();
        }
    }

    
    public static AlertDialog createDeletionDialog(Context context, String DocCode, final Command deleteCommand) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        builder.setCancelable(true);
        // MSG_DELETE_QR is used as a format string, with the code inserted into the title.
        builder.setTitle(String.format(context.getString(R.string.MSG_DELETE_QR),DocCode));
        builder.setInverseBackgroundForced(true);
        
        // OK runs the given delete command, while No only dismisses through the shared DISMISS
        // wrapper.
        builder.setPositiveButton(context.getString(R.string.BTN_OK), new CommandWrapper(deleteCommand));
        builder.setNegativeButton(context.getString(R.string.BTN_NO), DISMISS);
                
        return builder.create();
    }

    
    /**
     * Back and Home both finish the activity; other keys (volume, menu) get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {     
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
        	QRCodeListActivity.this.finish();
        }

        if (keyCode == KeyEvent.KEYCODE_HOME) 
        {
        	QRCodeListActivity.this.finish();
        }
 
        // Back and Home return true so the event counts as handled; the short-circuit means
        // super.onKeyDown is called only for other keys.
        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || super.onKeyDown(keyCode, event); 
    }

 
}
