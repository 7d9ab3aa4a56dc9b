/*
 * Outcome recorded for each recovered master transaction: either its branches were redone and
 * committed, or it was rolled back.
 */
package com.selrobex.tx.api.logging.recovery;

public enum RecoverySuccess {
	Committed, Rolledback
}
