package imes.hsr.minisegwayappev3;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

//This class defines an ArrayAdapter for the deviceList
public class DeviceArrayAdapter extends ArrayAdapter<Device> {
    private final Context context;

    /**
     * constructor for the DeviceArrayAdapter
     *
     * @param context the context used to inflate the list items
     */
    public DeviceArrayAdapter(Context context) {
        super(context, R.layout.listitem_device);
        this.context = context;
    }

    /**
     * add a new item to the list
     *
     * @param object is a new added item which has to pass to super
     */
    @Override
    public void add(Device object) {
        super.add(object);
    }

    /**
     * Method returns a View of one item of the deviceList. The View consists of
     * device name
     * device connection status
     *
     * @param position    item position in ListView to identify the item and return the
     *                    right View
     * @param convertView unused
     * @param parent      possibility to identify the deviceList
     * @return the complete ListViewItem
     */
    @Override
    public View getView(int position, final View convertView, final ViewGroup parent) {
        //build a ViewItem for the list
        //creat LayoutInlater for R.layout.listitem_device
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //assign de ViewItem of list to a var
        View rowView = inflater.inflate(R.layout.listitem_device, parent, false);

        //children of the item do not take focus, so the item itself stays clickable
        ((ViewGroup) rowView).setDescendantFocusability(ViewGroup
                .FOCUS_BLOCK_DESCENDANTS);

        //identify all interactable elements of the ViewItem
        TextView name = (TextView) rowView.findViewById(R.id.text1);
        // The status goes to R.id.text3, and R.id.text2 is cleared.
        TextView status = (TextView) rowView.findViewById(R.id.text3);
        TextView txt2 = (TextView) rowView.findViewById(R.id.text2);

        name.setText(getItem(position).getName());
        txt2.setText("");

        //if ListItem is selected
        if (((ListView) parent).isItemChecked(position)) {
            //set ListView item background to blue
            rowView.setBackgroundColor(ContextCompat
                    .getColor(context, R.color.hsrBlue060));
            //set status text
            status.setText("connected");
        }
        else {
            //set ListView item background to transparent
            rowView.setBackgroundColor(Color.TRANSPARENT);
            //set status text
            status.setText("disconnected");
        }

        //return the current item view
        return rowView;
    }
}
