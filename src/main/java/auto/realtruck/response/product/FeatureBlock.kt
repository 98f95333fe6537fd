/*
 * An empty class with no fields, so instances carry nothing else.
 */
package auto.realtruck.response.product

class FeatureBlock
