/*
 * A dialog type with no members of its own; all of its behavior comes from FloatClosableDialog.
 */
package com.teltaria.app.activity.fragment.publish;

import com.teltaria.app.widget.FloatClosableDialog;

public class MapDialog extends FloatClosableDialog { }
