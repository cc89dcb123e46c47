package com.selterio.android.MemberAdapter.profail;

import android.os.Bundle;

import com.selterio.android.nawrs.MelodyService;

// My profile: the profile screen of the signed-in account.
public class ProfailActivitynew extends PageProfailShow {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("jid", MelodyService.currentAccount);
        super.onCreate(savedInstanceState);
    }
}
