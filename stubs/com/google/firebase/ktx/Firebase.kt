// Stand-in for the Firebase KTX entry object (com.google.firebase.ktx.Firebase); the extensions
// hang off it (see com.google.firebase.remoteconfig.ktx).
package com.google.firebase.ktx

object Firebase
