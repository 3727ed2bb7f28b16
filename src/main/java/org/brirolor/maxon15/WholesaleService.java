package org.brirolor.maxon15;

import org.brirolor.maxon15.wholesaleStrategy.WholesaleStrategy;

/**
 * As a model for the actions to fulfill the customer needs
 * the active wholesale strategy should be managed in one "service".
 * So decouple the predictions from the variable operations and 
 * let the searching and (de)activating of orders to the strategies which can be fitted to the needs.
 * 
 */
public interface WholesaleService {

	/**
	 * Return the actual wholesaleStrategy to the consumers so they can 
	 * analyze data and make a prediction on it (for example before submitting the first orders 
	 * for the is actual wholesaleStrategy has complete data about the past).
	 * @return the active strategy
	 */
	WholesaleStrategy getStrategy();
}
