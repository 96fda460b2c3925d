/*
 * Scrapes an auction product page's HTML into an Auction by cutting the text between fixed markup
 * markers or page labels and then parsing the fragment. parseAuctionInfo is the entry point: it
 * checks and normalizes the URL, then calls one extractor per field on the same HTML. Name,
 * category and shop are mandatory and throw through Lombok's @SneakyThrows when they are missing.
 * Prices, counts and quantity fall back to 0, dates to the current time, and bid records to an
 * empty string. Reassigning the html parameter inside an extractor does not affect the caller, so
 * the extractors can run in any order.
 */
package cn.torbedex.shop.auction;

import common.util.ConvertUtil;
import common.util.ValidateUtil;

import java.io.FileInputStream;
import java.sql.Timestamp;
import java.util.Date;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;

public class AuctionUtils {
	/**
	 * Narrows to the detail-price list item, then takes the text inside its last <strong> element;
	 * for ...<strong>12.50</strong></li> this returns 12.5, and any missing marker or non-numeric
	 * text gives 0.
	 */
	public static float getProductPrice(String html) {

		float price = 0;

		String endSymbol = "</li>";
		String startSymbol = "<li class=\"detail-price clearfix\">";

		int begin = html.indexOf(startSymbol);
		if (begin > 0) {
			html = html.substring(begin);
			int end = html.indexOf(endSymbol);
			if (end > 0) {
				html = html.substring(0, end);
				startSymbol = "<strong>";
				endSymbol = "</strong>";
				// lastIndexOf picks the final <strong> when the item holds more than one.
				begin = html.lastIndexOf(startSymbol);
				if (begin > 0) {
					html = html.substring(begin + startSymbol.length());
					end = html.indexOf(endSymbol);
					if (end > 0) {
						html = html.substring(0, end);
						if (ValidateUtil.isFloat(html)) {
							price = Float.parseFloat(html);
						}
					}
				}
			}

		}

		return price;
	}

	/**
	 * Returns {price, price1} from the bid-price list item: splitting on </em> and keeping the
	 * text after the last '>' of the first two pieces turns <em>5.00</em><em>1.00</em> into {5.0,
	 * 1.0}. Either value stays 0 if it does not parse.
	 */
	public static float[] getProductPriceExtra(String html) {

		float price = 0;
		float price1 = 0;

		String endSymbol = "</li>";
		String startSymbol = "<li class=\"bid-price clearfix\">";

		int begin = html.indexOf(startSymbol);
		if (begin > 0) {
			html = html.substring(begin);
			int end = html.indexOf(endSymbol);
			if (end > 0) {
				html = html.substring(0, end);
				// The pattern matches the literal closing tag; fewer than two pieces leaves both
				// values at 0.
				String[] array = html.split("<\\/em>");
				if (array != null && array.length >=2) {
					String s1 = array[0];
					String s2 = array[1];
					
					int i1 = s1.lastIndexOf(">");
					
					if (i1 > 0) {
						s1 = s1.substring(i1 + 1);
					}
					
					int i2 = s2.lastIndexOf(">");
					if (i2 > 0) {
						s2 = s2.substring(i2 + 1);
					}
					
					if (ValidateUtil.isFloat(s1)) {
						price = Float.parseFloat(s1);
					}
					
					if (ValidateUtil.isFloat(s2)) {
						price1 = Float.parseFloat(s2);
					}

				}

			}

		}

		return new float[] { price, price1};
	}

	/**
	 * Reads the bid count as the number inside the last <em> between a label and the next </em>,
	 * trying the bid-count label first and the bid-record heading second; the result is 0 when
	 * neither parses.
	 */
	public static int getBids(String html) {
		int bids = 0;
		String endSymbol = "</em>";
		String startSymbol = "出价次数：";
		int begin = html.indexOf(startSymbol);
		if (begin > 0) {
			html = html.substring(begin);
			int end = html.indexOf(endSymbol);
			if (end > 0) {
				String part = html.substring(0, end);
				startSymbol = "<em>";
				begin = part.lastIndexOf(startSymbol);
				if (begin > 0) {
					part = part.substring(begin + startSymbol.length());
					if (ValidateUtil.isInt(part)) {
						bids = Integer.parseInt(part);
						return bids;
					}

				}
			}

		}
		// If the first label was found, html has already been cut to start at it, so this fallback
		// only searches from that point onward.
		endSymbol = "</em>";
		startSymbol = "出价记录";
		begin = html.indexOf(startSymbol);
		if (begin > 0) {
			html = html.substring(begin);
			int end = html.indexOf(endSymbol);
			if (end > 0) {
				html = html.substring(0, end);
				startSymbol = "<em>";
				begin = html.lastIndexOf(startSymbol);
				if (begin > 0) {
					html = html.substring(begin + startSymbol.length());
					if (ValidateUtil.isInt(html)) {
						bids = Integer.parseInt(html);
						return bids;
					}

				}
			}

		}

		return bids;
	}

	/**
	 * Uses the same cutting as getBids with the quantity label; the unit character is stripped
	 * before parsing, so <em>3件</em> gives 3.
	 */
	public static int getQty(String html) {
		int qty = 0;
		String endSymbol = "</em>";
		String startSymbol = "宝贝数量：";
		int begin = html.indexOf(startSymbol);
		if (begin > 0) {
			html = html.substring(begin);
			int end = html.indexOf(endSymbol);
			if (end > 0) {
				html = html.substring(0, end);
				startSymbol = "<em>";
				begin = html.lastIndexOf(startSymbol);
				if (begin > 0) {
					html = html.substring(begin + startSymbol.length());
					html = html.replaceAll("件", "");
					if (ValidateUtil.isInt(html)) {
						qty = Integer.parseInt(html);
						return qty;
					}

				}
			}

		}

		return qty;
	}

	/**
	 * Removes every CR and LF, not just those at the ends, then trims the surrounding whitespace.
	 */
	public static String trim(String str) {
		str = str.replaceAll("\r|\n", "");
		return str.trim();
	}

	/**
	 * Takes the detail-hd div up to and including its first </h3>, flattens line breaks and keeps
	 * the text between <h3> and </h3>. If that pattern does not match, replaceAll leaves the whole
	 * fragment as the name. Throws when the div is missing or the result fails
	 * ValidateUtil.isNull.
	 */
	@SneakyThrows
	public static String getProductName(String html) {
		String name = "";

		String endSymbol = "</h3>";
		String startSymbol = "<div class=\"detail-hd\">";

		int begin = html.indexOf(startSymbol);
		if (begin > 0) {
			html = html.substring(begin);
			int end = html.indexOf(endSymbol);
			if (end > 0) {
				html = html.substring(0, end + endSymbol.length());
				html = html.replaceAll("\r|\n", "");
				// The greedy leading group makes this capture the text after the last <h3> in the
				// fragment.
				name = html.replaceAll("(.*)<h3>(.*)<\\/h3>(.*)", "$2");
			}
		} else {
			throw new Exception("无效的宝贝名称信息");
		}

		if (ValidateUtil.isNull(name)) {
			throw new Exception("无效的宝贝名称信息");
		}
		name = name.trim();

		return name;
	}

	/**
	 * Returns {categoryId, categoryName}, the href and the link text of the last link before the
	 * product-details label.
	 */
	@SneakyThrows
	public static String[] getProductCategory(String html) {
		String category = "";

		String endSymbol = "宝贝详情";
		String startSymbol = "<a href";

		int begin = html.indexOf(endSymbol);
		if (begin > 0) {
			html = html.substring(0, begin);
			begin = html.lastIndexOf(startSymbol);
			if (begin > 0) {
				html = html.substring(begin);
				html = html.replaceAll("\r|\n", "");
				String result = html.replaceAll(
						"(.*)<a href=\"(.*)\">(.*)<\\/a>(.*)", "$2");
				String result2 = html.replaceAll(
						"(.*)<a href=\"(.*)\">(.*)<\\/a>(.*)", "$3");
				// A category listing URL such as .../browse/cat-50012.htm?x is reduced to 50012;
				// the second form keeps the digits of the last path segment. Any other href is
				// returned unchanged.
				if (result
						.matches("http:\\/\\/list\\.taobao\\.com\\/browse\\/cat-(\\d+)\\.htm(.*)")) {
					result = result
							.replaceAll(
									"http:\\/\\/list\\.taobao\\.com\\/browse\\/cat-(\\d+)\\.htm(.*)",
									"$1");
				}
				if (result
						.matches("http:\\/\\/list\\.taobao\\.com\\/browse\\/(.*)/(\\d+)\\.htm(.*)")) {
					result = result
							.replaceAll(
									"http:\\/\\/list\\.taobao\\.com\\/browse\\/(.*)/(\\d+)\\.htm(.*)",
									"$2");
				}
				// Joining with | and splitting again means an empty category name, or a | inside
				// either value, changes the piece count from 2 and throws below.
				category = result + "|" + result2;
			}

		} else {
			throw new Exception("无效的宝贝类别信息");
		}
		if (ValidateUtil.isNull(category)
				|| category.split("\\|").length != 2) {
			throw new Exception("无效的宝贝类别信息");
		}

		return category.split("\\|");
	}

	/**
	 * Returns {shopId, ownerName} from the seller profile section up to the ww:token span: the id
	 * inside the user-rate link and that link's text.
	 */
	@SneakyThrows
	public static String[] getProductShop(String html) {
		String shops = "";
		String endSymbol = "<span class=\"ww:token\"";
		String startSymbol = "掌柜档案";

		int begin = html.indexOf(startSymbol);
		if (begin > 0) {
			html = html.substring(begin);
			int end = html.indexOf(endSymbol);
			if (end > 0) {
				html = html.substring(0, end);
				html = html.replaceAll("\r|\n", "");
				String result = html
						.replaceAll(
								"(.*) href=\"http:\\/\\/rate\\.taobao\\.com\\/user-rate-(.*)\\.htm(.*)>(.*)<\\/a>(.*)",
								"$2|$4");

				shops = result.trim();
			}

		} 
		
		// When the section is not found, shops stays empty, and "".split gives one piece, so this
		// throws.
		if (ValidateUtil.isNull(shops) ||   shops.split("\\|").length != 2) {
			throw new Exception("无效的宝贝掌柜信息");
		}

		return shops.split("\\|");
	}

	/**
	 * Maps the three accepted item URL forms to an id, with later matches overriding earlier ones;
	 * ...item_detail.jhtml?item_id=77&x_id=ab becomes ab-77. A URL matching none of them is
	 * returned whole.
	 */
	public static String getProductId(String url) {
		String p1 = "http://item\\.taobao\\.com/auction/item_detail-(.*)\\.jhtml(.*)";
		String p2 = "http://item\\.taobao\\.com/auction/item_detail\\.jhtml\\?item_id=(.*)&x_id=(.*)";
		String p3 = "http://item\\.taobao\\.com/auction/item_detail-(.*)\\.htm(.*)";
		String result = url;
		if (url.matches(p1)) {
			result = url.replaceAll(p1, "$1");
		}
		if (url.matches(p2)) {
			result = url.replaceAll(p2, "$2-$1");
		}
		if (url.matches(p3)) {
			result = url.replaceAll(p3, "$1");
		}

		return result;
	}

	/**
	 * Builds the .jhtml form, which getProductId maps back: ab-77 gives ...item_detail-ab-77.jhtml
	 * and then ab-77 again.
	 */
	public static String getProductUrl(String productId) {
		String url = "http://item.taobao.com/auction/item_detail-" + productId
				+ ".jhtml";
		return url;
	}

	/**
	 * Accepts a URL only if it matches one of the forms in getProductId and the derived id has at
	 * most 50 characters, at most two hyphen-separated parts, and no '?' after its first
	 * character.
	 */
	public static boolean isProductUrl(String u) {
		if (ValidateUtil.isNull(u)) {
			return false;
		}
		String p1 = "http://item\\.taobao\\.com/auction/item_detail-(.*)\\.jhtml(.*)";
		String p2 = "http://item\\.taobao\\.com/auction/item_detail\\.jhtml\\?item_id=(.*)&x_id=(.*)";
		String p3 = "http://item\\.taobao\\.com/auction/item_detail-(.*)\\.htm(.*)";
		if (u.matches(p1) || u.matches(p2) || u.matches(p3)) {
		} else {
			return false;
		}
		String pid = getProductId(u);
		if (!ValidateUtil.isNull(pid) && pid.length() <= 50
				&& pid.split("-").length <= 2 && pid.indexOf("?") <= 0) {
		} else {
			return false;
		}
	 
		return true;
	}

	// start end
	public static Timestamp[] getBeginEnd(String html) {

		// Both bounds default to the current time and are replaced only when the text after the
		// label parses as a date-time.
		Timestamp[] result = new Timestamp[] { new Timestamp(System.currentTimeMillis()),
				new Timestamp(System.currentTimeMillis()) };

		String startSymbol = "<span>开始:</span>";
		String endSymbol = "</li>";

		int begin = html.indexOf(startSymbol);

		if (begin > 0) {
			String part = html.substring(begin + startSymbol.length());
			int end = part.indexOf(endSymbol);
			if (end > 0) {
				part = part.substring(0, part.indexOf(endSymbol));
				part = trim(part);
				if (ValidateUtil.isDateTime(part)) {
					result[0] = ConvertUtil.toDateTime(part);
				}
			}

		}

		startSymbol = "<span>结束:</span>";
		endSymbol = "</li>";

		begin = html.indexOf(startSymbol);

		if (begin > 0) {
			String part = html.substring(begin + startSymbol.length());
			int end = part.indexOf(endSymbol);
			if (end > 0) {
				part = part.substring(0, part.indexOf(endSymbol));
				part = trim(part);
				if (ValidateUtil.isDateTime(part)) {
					result[1] = ConvertUtil.toDateTime(part);
				}
			}

		}

		return result;
	}

	/**
	 * Scans the buyer bid-record table row by row and keeps the rows marked as leading or as a
	 * completed deal. Each kept row adds one buyerId,buyerName,price,time record followed by _,
	 * and the result is empty when no row qualifies.
	 */
	public static String getAhead(String html) {
		String aheads = "";
		String startSymbol = "summary=\"买家出价记录\"";
		String endSymbol = "</table>";
 		int begin = html.indexOf(startSymbol);
 
		if (begin > 0) {
			html = html.substring(begin + startSymbol.length());
			int end = html.indexOf(endSymbol);
			if (end > 0) {
				html = html.substring(0, html.indexOf(endSymbol));
				String[] arrays = html.split("</tr>");
				for (String s : arrays) {
					int ifContainAhead = s.indexOf("领先");
					if (ifContainAhead < 0) {
						ifContainAhead = s.indexOf("成交");
					}
					if (ifContainAhead > 0) {
						String[] values = s.split("</td>");
						// Rows need more than four cells; cells 0, 1 and 3 hold the buyer, price
						// and time.
						if (values != null && values.length > 4) {
						 
							String buyer = values[0];
							String price = values[1];
							String longTime = values[3];
							// Stays none when the buyer cell has no user-rate link.
							String buyerId="none";
							String rateLink = "href=\"http://rate.taobao.com/user-rate-";
							if (buyer.indexOf(rateLink) >= 0) {
								buyerId = buyer.substring(buyer.indexOf(rateLink)
										+ rateLink.length());

								String lastSymbol = ".htm";
								if (buyerId.indexOf(lastSymbol) > 0) {
									buyerId = buyerId.substring(0, buyerId
											.indexOf(lastSymbol));
								}
							}
							String buyerName = buyer;
							String profileLink = "http://jianghu.taobao.com/n/";
							// With a profile link the name is that link's text; otherwise it is
							// the last tag-free text before any <img>.
							if (buyer.indexOf(profileLink) > 0) {
								buyerName = buyer.substring(buyer
										.indexOf(profileLink));
								String tagEnd = "\">";
								buyerName = buyerName.substring(buyerName
										.indexOf(tagEnd)
										+ tagEnd.length());

								buyerName = buyerName.substring(0, buyerName
										.indexOf("</a>"));

							} else {
								if (buyer.indexOf("<img") > 0) {
									buyerName = buyer.substring(0, buyer
											.indexOf("<img"));
								} 
								buyerName = buyerName.substring(buyerName
										.lastIndexOf(">") + 1);

							}
							

							buyerId = trim(buyerId);
							buyerName = trim(buyerName);
							
							
							
							// A linked price with a parenthesised suffix is cut before the '(',
							// then the leading tag is dropped by keeping what follows the first
							// '>'.
							if (price.indexOf("href")>0 && price.indexOf("(")>0)
							{
								price = price.substring(0,price.indexOf("("));
							}
							
							price = price.substring(price
									.indexOf(">") + 1);
						 
							price = trim(price);
						 
							
							
							longTime = longTime.substring(longTime
									.indexOf(">") + 1);
							longTime = trim(longTime);
							
							aheads += buyerId+","+buyerName + "," + price + "," + longTime + "_";

						}
 
						 
					}
				}
			}
		}

		return aheads;
	}

	/**
	 * Builds an Auction from a listing URL and its page HTML. Throws for a URL that is not
	 * accepted or for a missing name, category or shop, and stamps both dates with now and updates
	 * with 0.
	 */
	@SneakyThrows
	public static Auction parseAuctionInfo(String url, String html) {

		Auction auction = new Auction();
 
		boolean bidUrl = isProductUrl(url);
		if (!bidUrl) {
			throw new Exception("无效的宝贝链接");
		}
		auction.setId(getProductId(url));
		// The id is set first because the stored url is rebuilt from it in the .jhtml form.
		auction.setUrl(getProductUrl(auction.getId()));

		auction.setName(AuctionUtils.getProductName(html));

		String[] array = getProductCategory(html);
		auction.setCategoryId(array[0]);
		auction.setCategoryName(array[1]);

		array = getProductShop(html);
		auction.setShopId(array[0]);
		auction.setOwnName(array[1]);

		auction.setPrice(getProductPrice(html));
		
		float[] extraPrices = getProductPriceExtra(html);
		
		auction.setPrice1(extraPrices[0]);
		 
		auction.setPrice2(extraPrices[1]);
		// The change fields start equal to the price and bid count just read.
		auction.setPriceChange(auction.getPrice());
 
		Timestamp[] beginEnd = getBeginEnd(html);

		auction.setBidBegin(beginEnd[0]);
		auction.setBidEnd(beginEnd[1]);

	 
		auction.setBids(AuctionUtils.getBids(html));
		auction.setBidsChange(auction.getBids());
		 
	 

		auction.setStatus(getStatus(html));

		auction.setQty(getQty(html));

		auction.setCreateDate(new Date());
		auction.setUpdateDate(new Date());

		auction.setUpdates(0);

		auction.setAhead(getAhead(html));

		return auction;

	}

	/**
	 * Returns -2 when the page carries the off-shelf notice, which wins over 0 for a page that has
	 * the doBid link, and -1 otherwise.
	 */
	public static int getStatus(String html) {
		int result = -1;
		if (html.indexOf("此宝贝已下架") > 0)
		{
			result = -2;
		}
		else if (html.indexOf("javascript:doBid()") > 0)
		{
			result = 0;
		}
		
 
		return result;
	}

	/**
	 * Prints each extractor's result for a saved page read from a local file.
	 */
	@SneakyThrows
	public static void main(String[] args) {

		FileInputStream input = new FileInputStream("c:/bid_html.txt");
		String html = IOUtils.toString(input);
		input.close();
		String name = getProductName(html);
		System.out.println("update product name. =" + name);

		String[] array = getProductCategory(html);
		System.out.println("category name. =" + array[0] + "," + array[1]);
		array = getProductShop(html);
		System.out.println("shops =" + array[0] + "," + array[1]);
		float price = getProductPrice(html);
		System.out.println("update product price. =" + price);

		float[] extraPrices = getProductPriceExtra(html);

		System.out.println(extraPrices[0]);
		System.out.println(extraPrices[1]);

		int bids = getBids(html);
		System.out.println("update product bids. =" + bids);

		int qty = getQty(html);
		System.out.println("update product qty. =" + qty);

		Timestamp[] beginEnd = getBeginEnd(html);

		System.out.println("update dates =" + beginEnd[0] + "," + beginEnd[1]);

		String ahead = getAhead(html);
		System.out.println("ahead=" + ahead);
		System.out.println("status=" + getStatus(html));
	}
}
