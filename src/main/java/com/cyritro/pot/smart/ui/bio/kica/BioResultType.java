/*
 * Marker type that makes bio results such as BioAgentResult Serializable.
 */
package com.cyritro.pot.smart.ui.bio.kica;

import java.io.Serializable;

public interface BioResultType extends Serializable {
}
