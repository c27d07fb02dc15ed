package com.velnelia.opalyer.antiaddictionkit.account;

/** The register page in portrait (see the manifest). */
public class PortraitRegisterActivity extends RegisterActivity {
}
