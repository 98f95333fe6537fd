/*
 * An empty class with no fields; only its type is available.
 */
package auto.realtruck.response.product

class Brand
