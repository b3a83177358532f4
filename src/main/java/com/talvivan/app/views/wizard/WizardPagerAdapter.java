package com.talvivan.app.views.wizard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import talvivan.mobile.R;

/**
 * Wizard pages come from a fixed layout list, so the page count is always its length.
 */
public class WizardPagerAdapter extends PagerAdapter
{

    //context
    private Context mContext;

    //layouts en los que se muestra cada pantalla
    private int[] layoutWizard = new int[]{
            R.layout.slide1_layout,
            R.layout.slide2_layout,
            R.layout.slide4_layout
    };

    public WizardPagerAdapter(Context context)
    {
        this.mContext = context;
    }

    //Mediante este método decidimos cómo crear las páginas. Lo haremos inflando los 3 posibles layouts (slide1, slide2, slide4).
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated without attaching so the page itself is returned and added once; the position
        // must be within the layout list.
        ViewGroup layout = (ViewGroup) inflater.inflate(layoutWizard[position], container, false);
        container.addView(layout);
        return layout;
    }

    //Mediante este método definimos la forma de destruir las páginas
   @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
       // Removes the same view instantiateItem returned, which isViewFromObject matches by
       // identity.
       container.removeView((View) object);
    }

    //Devolvemos el número total de layouts a deslizar
    @Override
    public int getCount() {
        return layoutWizard.length;
    }

    //Indica si la vista corresponde al objeto de la página
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

}//ends class
