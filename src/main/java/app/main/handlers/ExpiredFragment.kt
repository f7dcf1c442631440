/*
 * A fragment that only inflates the fragment_expired layout and adds no state or behavior of its
 * own.
 */
package app.main.handlers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bratavan.duluxcz.android.R

class ExpiredFragment : Fragment()
{
    override fun onDestroyView()
    {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View?
    {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_expired, container, false)
    }
}
