package com.dorlero.farfaria.data.internal;

import com.dorlero.farfaria.analytics.SubscriptionManager.SubscriptionType;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The store products this app sells, with their SKUs and the subscription type each one gives.
 */
public class SubscriptionCatalog {
	/** A store product. */
	public static class Product {
		private final String sku;
		private final String name;
		private final SubscriptionType type;

		Product(String sku, String name, SubscriptionType type) {
			this.sku = sku;
			this.name = name;
			this.type = type;
		}

		public String getSku() {
			return sku;
		}

		/** The id the store knows the product by (its SKU). */
		public String getId() {
			return sku;
		}

		public String getName() {
			return name;
		}

		public SubscriptionType getType() {
			return type;
		}
	}

	/** Anything that names a product: a store offer or a purchase. */
	public interface Item {
		Product getProduct();
	}

	/** The temporary pass: its SKU and how many hours it lasts. */
	public static class PassDetails {
		private final String sku;
		private final int hours;

		PassDetails(String sku, int hours) {
			this.sku = sku;
			this.hours = hours;
		}

		public String getSku() {
			return sku;
		}

		public int getHours() {
			return hours;
		}
	}

	public static final Product GOOGLE_MONTHLY = new Product("com.dorlero.farfaria.monthly", "Monthly Subscription", SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION);
	public static final Product GOOGLE_YEARLY = new Product("com.dorlero.farfaria.yearly", "Yearly Subscription", SubscriptionType.GOOGLE_PLAY_YEARLY_SUBSCRIPTION);
	public static final Product GOOGLE_LIFETIME = new Product("com.dorlero.farfaria.lifetime", "Lifetime Subscription", SubscriptionType.GOOGLE_PLAY_LIFETIME_SUBSCRIPTION);
	public static final Product GOOGLE_PASS = new Product("com.dorlero.farfaria.pass", "Reading Pass", SubscriptionType.TEMPORARY_SUBSCRIPTION);
	public static final Product AMAZON_MONTHLY = new Product("com.dorlero.farfaria.amazon.monthly", "Monthly Subscription", SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION);
	public static final Product AMAZON_YEARLY = new Product("com.dorlero.farfaria.amazon.yearly", "Yearly Subscription", SubscriptionType.GOOGLE_PLAY_YEARLY_SUBSCRIPTION);
	public static final Product AMAZON_LIFETIME = new Product("com.dorlero.farfaria.amazon.lifetime", "Lifetime Subscription", SubscriptionType.GOOGLE_PLAY_LIFETIME_SUBSCRIPTION);

	static final Product[] PRODUCTS = {GOOGLE_MONTHLY, GOOGLE_YEARLY, GOOGLE_LIFETIME, GOOGLE_PASS,
			AMAZON_MONTHLY, AMAZON_YEARLY, AMAZON_LIFETIME};

	private static final int PASS_HOURS = 24;

	/** Counted down once sign-in is done; the billing refresh waits on it before the in-app queries. */
	public static final CountDownLatch passLatch = new CountDownLatch(1);

	/** Whether the promo may offer the pass. */
	public static boolean passEnabled = true;

	/** Days after install before the promo offers the pass. */
	public static Integer passOfferDelay = 3;

	private static final SubscriptionCatalog instance = new SubscriptionCatalog();

	private SubscriptionCatalog() {
	}

	public static SubscriptionCatalog getInstance() {
		return instance;
	}

	public int getPassHours() {
		return PASS_HOURS;
	}

	public static PassDetails getPassDetails() {
		return new PassDetails(GOOGLE_PASS.getSku(), PASS_HOURS);
	}

	/** The product of a SKU; an unknown SKU gives a product of type NO_SUBSCRIPTION. */
	public static Product findProduct(String sku) {
		for (Product product : PRODUCTS) {
			if (product.getSku().equals(sku)) {
				return product;
			}
		}
		return new Product(sku, sku, SubscriptionType.NO_SUBSCRIPTION);
	}

	static ArrayList<String> skusOf(Product... products) {
		ArrayList<String> skus = new ArrayList<>();
		for (Product product : products) {
			skus.add(product.getSku());
		}
		return skus;
	}
}
