package imes.hsr.minisegwayappev3;

import android.support.v4.app.Fragment;

//Base class for the multimode Fragments to overcome troubles with screen orientaion
public abstract class CustomFragment extends Fragment {
    /**
     * Implementations record that the fragment was recreated.
     */
    public abstract void setIsRecreate();
}
