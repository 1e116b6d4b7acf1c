package com.elvalio.revetwofa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elvalio.revetwofa.utils.Utils;

/**
 * The logo catalogue of SelectLogo, first step of adding an account by hand. A row opens
 * AddManuallyActivity with the int extra "position" (the index into company_names); the "no logo"
 * row above the catalogue sends 1000. This screen then closes.
 */
public class SelectLogoManually extends SelectLogo {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View noLogo = getLayoutInflater().inflate(R.layout.logo_list_row, list, false);
        noLogo.findViewById(R.id.icon).setVisibility(View.INVISIBLE);
        ((TextView) noLogo.findViewById(R.id.item)).setText(R.string.select_logo_none);
        // Below API 19 a header can only be added while the list has no adapter.
        ListAdapter catalogue = list.getAdapter();
        list.setAdapter(null);
        list.addHeaderView(noLogo);
        list.setAdapter(catalogue);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int logo = position < list.getHeaderViewsCount() ? 1000 : position - list.getHeaderViewsCount();
                Utils.sop("Add_Account=1=" + logo);
                Intent in = new Intent(SelectLogoManually.this, AddManuallyActivity.class);
                in.putExtra("position", logo);
                startActivity(in);
                finish();
            }
        });
    }
}
