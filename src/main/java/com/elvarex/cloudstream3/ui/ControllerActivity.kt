package com.elvarex.cloudstream3.ui

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity

/** The Cast framework's expanded controller, also opened from its media notification. */
class ControllerActivity : ExpandedControllerActivity()
