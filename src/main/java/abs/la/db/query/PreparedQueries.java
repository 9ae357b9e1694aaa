/*
 * Holds SQL text for prepared statements whose question marks are bound by position, in the order
 * they appear in each string. The queries read consumption points, the products listed at each
 * point (conspointproduct joined to customerproduct), replenishment schedules and count
 * transactions, most of them narrowed by a transactiontype code. Many constants come in pairs
 * where the RESTRICTIONS variant adds a join to webuserdepartment and an extra web user parameter,
 * which shifts the positions of later parameters. Callers must therefore bind values to match the
 * exact constant they chose. Every member is a compile-time constant, so there is no shared state
 * and no required call order.
 */
package abs.la.db.query;

/**
 * Fields of an interface are implicitly public static final, so the modifiers repeated on each
 * constant change nothing; any class that implements or imports this interface sees every query.
 */
public interface PreparedQueries {
	
	/**
	 * Parameters are customer id, then day id. It returns one row per schedule of
	 * replenishmenttype 1 that has a repscheduleday row for that day, sorted by description. The
	 * replenishment variant further down is the same query but with type 0 and an extra order
	 * deadline column.
	 */
	public static final String
	GET_ALLOCATION_SCHEDULES_FOR_DAYS =
		"select r.replenishmentschedule_id " +
				",r.description " +
		" from replenishmentschedule r, repscheduleday rd " +
		" where r.customer_id = ? " +
		"and r.replenishmenttype = 1 " +
		"and rd.replenishmentschedule_id = r.replenishmentschedule_id " +
		"and rd.dayId = ? " + 
		"order by r.description";
	
	/**
	 * Parameters are customer id, then the consumption point id to leave out. Every other point of
	 * the customer comes back, sorted by department number and then point number.
	 */
	public static final String
	GET_CONSUMPTIONPOINTS_DESTINATION_FOR_CUSTOMER_ALLOCATION_NO_SCHEDULE_WITH_WEB_USER_NO_RESTRICTIONS =
		"select c.consumptionPointId,\n" +
		"	c.departmentId, \n" +
		"   c.departmentNumber,\n" +
		"	c.departmentName,\n" +
		"	c.consPointNumber,\n" +
		"	c.consPointName,\n" +
		"	c.scanIDcode,\n" +
		"   c.isBulkDepartmentYN\n" +
		"   from consumptionpoint c \n" +
		"  where c.customer_id = ?\n" +
		"    and c.consumptionPointId <> ?\n" +
		"order by c.departmentNumber ,c.conspointnumber \n";
	
	/**
	 * Parameters are customer id, web user id, then the point id to exclude. The inner join to
	 * webuserdepartment drops every point whose department has no row for that user.
	 */
	public static final String
	GET_CONSUMPTIONPOINTS_DESTINATION_FOR_CUSTOMER_ALLOCATION_NO_SCHEDULE_WITH_WEB_USER_RESTRICTIONS =
		"select c.consumptionPointId,\n" +
		"	c.departmentId, \n" +
		"   c.departmentNumber,\n" +
		"	c.departmentName,\n" +
		"	c.consPointNumber,\n" +
		"	c.consPointName,\n" +
		"	c.scanIDcode,\n" +
		"   c.isBulkDepartmentYN\n" +
		"   from consumptionpoint c, \n" +
		"        webuserdepartment w\n" +
		"  where c.customer_id = ?\n" +
		"    and w.departmentId = c.departmentId\n" +
		"    and w.webuser_id = ?\n" +
		"    and c.consumptionPointId <> ?\n" +
		"order by c.departmentNumber ,c.conspointnumber \n";
	
	/**
	 * Parameters are schedule id, then the point id to exclude. Rows come from the schedule's
	 * distribution list with no customer filter, and they are ordered first by the schedule's
	 * countsequence and only then by department and point number.
	 */
	public static final String
	GET_CONSUMPTIONPOINTS_DESTINATION_FOR_CUSTOMER_ALLOCATION_SCHEDULE_WITH_WEB_USER_NO_RESTRICTIONS =
		"select c.consumptionPointId,\n" +
		"	c.departmentId, \n" +
		"   c.departmentNumber,\n" +
		"	c.departmentName,\n" +
		"	c.consPointNumber,\n" +
		"	c.consPointName,\n" +
		"	c.scanIDcode,\n" +
		"   c.isBulkDepartmentYN\n" +
		"   from consumptionpoint c, \n" +
		"        repscheduledist rsd\n" +
		"  where rsd.consPointID = c.consumptionPointId\n" +
		"    and rsd.replenishmentschedule_id = ?\n" +
		"    and c.consumptionPointId <> ?\n" +		
		"order by rsd.countsequence, c.departmentNumber ,c.conspointnumber \n";
	
	/**
	 * Four parameters in this order: customer id, web user id, schedule id, excluded point id. It
	 * combines the web user department filter with the schedule distribution join, so a point must
	 * pass both to appear, and rows follow the schedule's countsequence.
	 */
	public static final String
	GET_CONSUMPTIONPOINTS_DESTINATION_FOR_CUSTOMER_ALLOCATION_SCHEDULE_WITH_WEB_USER_RESTRICTIONS =
		"select c.consumptionPointId,\n" +
		"	c.departmentId, \n" +
		"   c.departmentNumber,\n" +
		"	c.departmentName,\n" +
		"	c.consPointNumber,\n" +
		"	c.consPointName,\n" +
		"	c.scanIDcode,\n" +
		"   c.isBulkDepartmentYN\n" +
		"   from consumptionpoint c, \n" +
		"        webuserdepartment w,\n" +
		"        repscheduledist rsd\n" +
		"  where c.customer_id = ?\n" +
		"    and w.departmentId = c.departmentId\n" +
		"    and w.webuser_id = ?\n" +
		"    and rsd.consPointID = c.consumptionPointId\n" +
		"    and rsd.replenishmentschedule_id = ?\n" +
		"    and c.consumptionPointId <> ?\n" +		
		"order by rsd.countsequence, c.departmentNumber ,c.conspointnumber \n";
	
	/**
	 * Takes only the customer id and returns all of that customer's consumption points. It has the
	 * same columns and sort as the destination variant, but without the exclusion parameter.
	 */
	public static final String
	GET_CONSUMPTIONPOINTS_FOR_CUSTOMER_ALLOCATION_NO_SCHEDULE_WITH_WEB_USER_NO_RESTRICTIONS =
		"select c.consumptionPointId,\n" +
		"	c.departmentId, \n" +
		"   c.departmentNumber,\n" +
		"	c.departmentName,\n" +
		"	c.consPointNumber,\n" +
		"	c.consPointName,\n" +
		"	c.scanIDcode,\n" +
		"   c.isBulkDepartmentYN\n" +
		"   from consumptionpoint c \n" +
		"  where c.customer_id = ?\n" +
		"order by c.departmentNumber ,c.conspointnumber \n";
	
	/**
	 * Parameters are customer id, then web user id. Only points whose department is linked to that
	 * user in webuserdepartment are returned.
	 */
	public static final String
	GET_CONSUMPTIONPOINTS_FOR_CUSTOMER_ALLOCATION_NO_SCHEDULE_WITH_WEB_USER_RESTRICTIONS =
		"select c.consumptionPointId,\n" +
		"	c.departmentId, \n" +
		"   c.departmentNumber,\n" +
		"	c.departmentName,\n" +
		"	c.consPointNumber,\n" +
		"	c.consPointName,\n" +
		"	c.scanIDcode,\n" +
		"   c.isBulkDepartmentYN\n" +
		"   from consumptionpoint c, \n" +
		"        webuserdepartment w\n" +
		"  where c.customer_id = ?\n" +
		"    and w.departmentId = c.departmentId\n" +
		"    and w.webuser_id = ?\n" +		
		"order by c.departmentNumber ,c.conspointnumber \n";
	
	/**
	 * Takes only the schedule id. It lists the points in that schedule's distribution, ordered by
	 * countsequence with department and point number breaking ties.
	 */
	public static final String
	GET_CONSUMPTIONPOINTS_FOR_CUSTOMER_ALLOCATION_SCHEDULE_WITH_WEB_USER_NO_RESTRICTIONS =
		"select c.consumptionPointId,\n" +
		"	c.departmentId, \n" +
		"   c.departmentNumber,\n" +
		"	c.departmentName,\n" +
		"	c.consPointNumber,\n" +
		"	c.consPointName,\n" +
		"	c.scanIDcode,\n" +
		"   c.isBulkDepartmentYN\n" +
		"   from consumptionpoint c, \n" +
		"        repscheduledist rsd\n" +
		"  where rsd.consPointID = c.consumptionPointId\n" +
		"    and rsd.replenishmentschedule_id = ?\n" +
		"order by rsd.countsequence, c.departmentNumber ,c.conspointnumber \n";
	
	/**
	 * Parameters are customer id, web user id, then schedule id. It is the restricted counterpart
	 * of the preceding query, so a point must belong to both the user's departments and the
	 * schedule.
	 */
	public static final String
	GET_CONSUMPTIONPOINTS_FOR_CUSTOMER_ALLOCATION_SCHEDULE_WITH_WEB_USER_RESTRICTIONS =
		"select c.consumptionPointId,\n" +
		"	c.departmentId, \n" +
		"   c.departmentNumber,\n" +
		"	c.departmentName,\n" +
		"	c.consPointNumber,\n" +
		"	c.consPointName,\n" +
		"	c.scanIDcode,\n" +
		"   c.isBulkDepartmentYN\n" +
		"   from consumptionpoint c, \n" +
		"        webuserdepartment w,\n" +
		"        repscheduledist rsd\n" +
		"  where c.customer_id = ?\n" +
		"    and w.departmentId = c.departmentId\n" +
		"    and w.webuser_id = ?\n" +
		"    and rsd.consPointID = c.consumptionPointId\n" +
		"    and rsd.replenishmentschedule_id = ?\n" +		
		"order by rsd.countsequence, c.departmentNumber ,c.conspointnumber \n";
	
	/**
	 * Takes only the schedule id. A correlated subquery counts the conspointproduct rows of each
	 * point that pass its not-null test and returns that count as noOfProducts. Unlike the
	 * allocation queries, it omits isBulkDepartmentYN and sorts by countsequence and point number
	 * without department number.
	 */
	public static final String 
	GET_CONSUMPTIONPOINTS_FOR_CUSTOMER_REPLENISHMENT_SCHEDULE_WITH_WEB_USER_NO_RESTRICTIONS =
		"select c.consumptionPointId,\n" +
		"	c.departmentId, \n" +
		"   c.departmentNumber,\n" +
		"	c.departmentName,\n" +
		"	c.consPointNumber,\n" +
		"	c.consPointName,\n" +
		"	c.scanIDcode,\n" +
		"   (select count(cpp.customerproduct_id) " +
		" from conspointproduct cpp "+
		" where cpp.consumptionpoint_id = c.consumptionPointId and ### is not null) noOfProducts"+
		"   from consumptionpoint c, \n" +
		"        repscheduledist rsd\n" +
		"  where rsd.consPointID = c.consumptionPointId\n" +
		"    and rsd.replenishmentschedule_id = ?\n" +
		"    and noOfProducts > 0 order by rsd.countsequence, c.conspointnumber \n";
	
	/**
	 * Parameters are customer id, web user id, then schedule id. It returns the same columns and
	 * per-point product count as the unrestricted replenishment query, limited to the web user's
	 * departments.
	 */
	public static final String 
	GET_CONSUMPTIONPOINTS_FOR_CUSTOMER_REPLENISHMENT_SCHEDULE_WITH_WEB_USER_RESTRICTIONS =
			"select c.consumptionPointId,\n" +
			"	c.departmentId, \n" +
			"   c.departmentNumber,\n" +
			"	c.departmentName,\n" +
			"	c.consPointNumber,\n" +
			"	c.consPointName,\n" +
			"	c.scanIDcode,\n" +
			"   (select count(cpp.customerproduct_id) " +
			" from conspointproduct cpp "+
			" where cpp.consumptionpoint_id = c.consumptionPointId and ### is not null) noOfProducts"+
			"   from consumptionpoint c, \n" +
			"        webuserdepartment w,\n" +
			"        repscheduledist rsd\n" +
			"  where c.customer_id = ?\n" +
			"    and w.departmentId = c.departmentId\n" +
			"    and w.webuser_id = ?\n" +
			"    and rsd.consPointID = c.consumptionPointId\n" +
			"    and rsd.replenishmentschedule_id = ?\n" +
			"    and noOfProducts > 0 order by rsd.countsequence, c.conspointnumber \n"
			;
	

	/**
	 * Takes only the customer id. The EXISTS subquery keeps a point only if at least one product
	 * listed there has onSiteInventory 'Y', so a point with no products or only other products is
	 * dropped. Rows are sorted by department name rather than department number.
	 */
	public static final String
	GET_CONSUMPTIONPOINTS_FOR_CUSTOMER_WITH_WEB_USER_NO_RESTRICTIONS =
			"select c.consumptionPointId,\n" +
					"  c.departmentId, \n" +
					"  c.departmentNumber,\n" +
					"  c.departmentName,\n" +
					"  c.consPointNumber,\n" +
					"  c.consPointName,\n" +
					"  c.scanIDcode\n" +
					"   from consumptionpoint c \n" +
					"  where c.customer_id = ?\n" +
					"    and exists (select cp.consumptionpoint_id\n" +
					"                 from conspointproduct cp,\n" +
					"      \t\t\t\t customerproduct cup\n" +
					"     where cp.consumptionpoint_id = c.consumptionPointId\n"+
					"       and cup.customerProductId = cp.customerproduct_id\n"+
					"       and cup.onSiteInventory='Y') ORDER BY c.departmentName, c.consPointNumber"
	;

	
	/**
	 * Parameters are customer id, then web user id. It applies the same on-site inventory EXISTS
	 * test as the unrestricted version, after restricting points to the user's departments.
	 */
	public static final String 
	GET_CONSUMPTIONPOINTS_FOR_CUSTOMER_WITH_WEB_USER_RESTRICTIONS =
			"select c.consumptionPointId,\n" +
			"	c.departmentId, \n" +
			" c.departmentNumber,\n" +
			"	c.departmentName,\n" +
			"	c.consPointNumber,\n" +
			"	c.consPointName,\n" +
			"	c.scanIDcode\n" +
			"   from consumptionpoint c, \n" +
			"        webuserdepartment w \n" +
			"  where c.customer_id = ?\n" +
			"    and w.departmentId = c.departmentId\n" +
			"    and w.webuser_id = ?\n" +
			"    and exists (select 1\n"+
			"                 from conspointproduct cp,\n"+
			"\t\t\t\t\t\t customerproduct cup\n"+
			"\t\t \t\t   where cp.consumptionpoint_id = c.consumptionPointId\n"+
			"\t\t   \t\t\tand cup.customerProductId = cp.customerproduct_id\n"+
			"\t\t   \t\t\tand cup.onSiteInventory='Y')  ORDER BY c.departmentName, c.consPointNumber \n"
			;

	/**
	 * Parameters are consumption point id, customer product id, then day id. It walks from the
	 * point's product row through the schedule distribution to the schedule's day rows. The result
	 * is one deadline per matching combination, so a point in two schedules that both have that
	 * day yields two rows.
	 */
	public static final String
	GET_ORDER_DEADLINE_FOR_COUNT_TRANSACTION =
			"select RD.ORDERDEADLINE\n"+
					"  from REPSCHEDULEDAY        RD,\n"+
					"       REPLENISHMENTSCHEDULE RS,\n"+
					"       REPSCHEDULEDIST       RSD,\n"+
					"       CONSPOINTPRODUCT      CPP\n"+
					" where RD.REPLENISHMENTSCHEDULE_ID = RS.REPLENISHMENTSCHEDULE_ID\n"+
					"   and RSD.REPLENISHMENTSCHEDULE_ID = RS.REPLENISHMENTSCHEDULE_ID\n"+
					"   and RSD.CONSPOINTID = CPP.CONSUMPTIONPOINT_ID\n"+
					"   and CPP.CONSUMPTIONPOINT_ID = ?\n"+
					"   and CPP.CUSTOMERPRODUCT_ID = ?\n"+
					"   and RD.DAYID = ?\n";

			/**
			 * Parameters are source point id, requested delivery date, then the target point id;
			 * the first two feed the subquery and the last selects the products. The subquery sums
			 * enteredquantity of type 6 transactions for the same product and target point. SQL
			 * SUM over no rows gives NULL, so a product without such transactions has a null
			 * returnedqty rather than 0.
			 */
			public static final String
			GET_PRODUCTS_FOR_ADD_EXTRA =
					"select cup.productdescription,\n" +
							"       cup.sizedescription,\n" +
							"       cpp.customerproduct_id,\n" +
							"       cup.productid,\n" +
							"       (select sum(ct.enteredquantity)\n" +
							"          from counttransaction ct\n" +
							"         where ct.consumptionpoint_id = cpp.consumptionpoint_id\n" +
							"           and ct.fromconspointid = ?\n" +
							"           and ct.requesteddeldate = ?\n" +
							"           and ct.transactiontype = 6\n" +
							"           and ct.customerproduct_id = cpp.customerproduct_id) returnedqty       \n"+
							"  from conspointproduct cpp,\n" +
							"       customerproduct cup\n" +
							" where cup.customerproductid = cpp.customerproduct_id\n" +
							"   and cpp.consumptionpoint_id = ?\n" +
							"order by cpp.countsequencenumber"
			;

	
	/**
	 * Parameters are source point id, schedule id, requested delivery date, then target point id.
	 * The left join keeps every product listed at the target point; stockedqty and countedqty are
	 * null when no type 3 transaction matches. If two transactions match one product, the product
	 * appears twice.
	 */
	public static final String
	GET_PRODUCTS_FOR_ALLOCATION =
			"select cup.productdescription,\n" +
					"       cup.sizedescription,\n" +
					"       cpp.customerproduct_id,\n" +
					"       cup.productId,\n" +
					"		### parlevel,\n"+
					"       ct.enteredquantity stockedqty,\n"+
					"       ct.normstockqty countedqty\n" +
					"  from conspointproduct cpp\n"+
					"	left join counttransaction ct on \n"+
					"	(ct.consumptionpoint_id = cpp.consumptionpoint_id\n" +
					"        and ct.fromconspointid = ?\n" +
					"        and ct.replenishmentschedule_id = ?\n" +
					"        and ct.requesteddeldate = ?\n" +
					"        and ct.transactiontype = 3\n"+
					"        and ct.customerproduct_id = cpp.customerproduct_id),\n"+
					"       customerproduct cup\n" +
					"where cup.customerProductId = cpp.customerproduct_id\n" +
					"   and cpp.consumptionpoint_id = ?\n" +
					"order by cpp.countSequenceNumber"
			;

	/**
	 * Parameters are source point id, requested delivery date, then target point id. It is the
	 * allocation query without the replenishmentschedule_id condition, so type 3 transactions from
	 * any schedule on that date match.
	 */
	public static final String
	GET_PRODUCTS_FOR_ALLOCATION_NO_SCHEDULE =
			"select cup.productdescription,\n" +
					"       cup.sizedescription,\n" +
					"       cpp.customerproduct_id,\n" +
					"       cup.productId,\n" +
					"		### parlevel,\n"+
					"       ct.enteredquantity stockedqty,\n"+
					"       ct.normstockqty countedqty\n" +
					"  from conspointproduct cpp\n"+
					"	left join counttransaction ct on \n"+
					"	(ct.consumptionpoint_id = cpp.consumptionpoint_id\n" +
					"        and ct.fromconspointid = ?\n" +
					"        and ct.requesteddeldate = ?\n" +
					"        and ct.transactiontype = 3\n"+
					"        and ct.customerproduct_id = cpp.customerproduct_id),\n"+
					"       customerproduct cup\n" +
					"where cup.customerProductId = cpp.customerproduct_id\n" +
					"   and cpp.consumptionpoint_id = ?\n" +
					"order by cpp.countSequenceNumber"
			;

	
			/**
			 * Parameters are source point id, requested delivery date, then target point id. It is
			 * shaped like the add-extra query but sums type 7 transactions into returnedqty, which
			 * is null when none exist.
			 */
			public static final String
			GET_PRODUCTS_FOR_RETURNED =
					"select cup.productdescription,\n" +
							"       cup.sizedescription,\n" +
							"       cpp.customerproduct_id,\n" +
							"       cup.productid,\n" +
							"       (select sum(ct.enteredquantity)\n" +
							"          from counttransaction ct\n" +
							"         where ct.consumptionpoint_id = cpp.consumptionpoint_id\n" +
							"           and ct.fromconspointid = ?\n" +
							"           and ct.requesteddeldate = ?\n" +
							"           and ct.transactiontype = 7\n" +
							"           and ct.customerproduct_id = cpp.customerproduct_id) returnedqty       \n"+
							"  from conspointproduct cpp,\n" +
							"       customerproduct cup\n" +
							" where cup.customerproductid = cpp.customerproduct_id\n" +
							"   and cpp.consumptionpoint_id = ?\n" +
							"order by cpp.countsequencenumber"
			;

	/**
	 * Both parameters are the same consumption point id. Type 1 transactions are summed per
	 * product and merged with the point's product list, then grouped so each product appears once.
	 * For example, a listed product with sequence 5 and transactions totalling 8 gives qty 8,
	 * countsequencenr max(-1,5)=5 and both flags 1. A product found only in transactions keeps
	 * sequence -1 and existsinconsprod 0, so it sorts after all listed products. The outer filter
	 * still shows such a scanned product even when it is not on-site inventory.
	 */
	public static final String
	GET_PRODUCTS_FOR_SCAN_AND_COUNT =
			"select cup.productdescription,\n"+
					"	cup.sizedescription,\n"+
					"	cup.finmethoddescription,\n"+
					"	y.qty,\n"+
					"	y.countsequencenr,\n"+
					"	y.existsinconsprod,\n"+
					"	cup.IsUniquelyCodedYN,\n" +
					"	cup.customerProductId, \n"+
					"	cup.productId, \n" +
					"	y.existstransaction, \n" +
					"	y.existsinconsprod \n" +
					"  from\n"+
					"	(select x.customerproduct_id,\n"+
					"		sum(x.qty)  qty,\n"+
					"		max(x.countsequencenr)  countsequencenr,\n"+
					"		max(existsinconsprod)  existsinconsprod,\n"+
					"		max(existstransaction)  existstransaction\n"+
					"	   from\n"+
					"		(\n"+
					"		select ct.customerproduct_id,\n"+
					"			sum(ct.enteredquantity+scannedquantity)  qty,\n"+
					"			-1 countsequencenr,\n"+
					"			0 existsinconsprod,\n"+
					"			1 existstransaction\n"+
					"		  from 	counttransaction ct\n"+
					"	 	 where ct.consumptionpoint_id= ?\n"+
					"		   and transactiontype=1\n"+
					"		 group by ct.customerproduct_id\n"+
					"\n"+
					"		union all\n"+
					"\n"+
					"		select cpp.customerproduct_id,\n"+
					"			0,\n"+
					"			countSequenceNumber,\n"+
					"			1 existsinconsprod,\n"+
					"			0 existstransaction\n"+
					"		  from conspointproduct cpp\n"+
					"		 where cpp.consumptionpoint_id = ?\n"+
					"		) x\n"+
					"	group by x.customerproduct_id\n"+
					"	) y,\n" +
					"        customerproduct cup\n"+
					"where cup.customerProductId = y.customerproduct_id\n"+
					"  and (cup.onSiteInventory='Y' or existstransaction>0)   \n"+
					"order by y.existsinconsprod desc,y.countsequencenr\n"
			;

	/**
	 * Parameters are point id, requested delivery date, then the same point id again. Type 2
	 * transactions are merged with listed products just as in the scan query. UNION takes its
	 * column names from its first branch, so the second branch's delStdQty alias is reported as
	 * standardDelivQty. extralessYN is the larger of 'N' and the transaction's flag, which is 'Y'
	 * unless overruleStandardDelQty is 'Y'. Listed products whose normstockqty is null appear only
	 * if they have a transaction.
	 */
	public static final String
	GET_PRODUCTS_FOR_STOCK_COUNT =
			"select cup.productdescription,\n"+
					"  	cup.productcode,\n"+
					"	cup.sizedescription,\n"+
					"   cup.sizecode,\n"+
					"   cup.finmethoddescription,\n"+
					"   cup.finMethodCode,\n"+
					"	y.qty,\n"+
					"	y.countsequencenr,\n"+
					"	y.orderingmethod,\n"+
					"	y.normstockqty,\n"+
					"	y.standardDelivQty,\n"+
					"	y.extralessYN,\n"+
					"	y.existsinconsprod,\n"+
					"	cup.IsUniquelyCodedYN,\n"+
					"   cup.onSiteInventory,\n"+
					"	cup.customerProductId, \n"+
					"	cup.productId, \n" +
					"	y.existstransaction, \n" +
					"	y.existsinconsprod \n" +
					"  from\n"+
					"	(select x.customerproduct_id,\n"+
					"		sum(x.qty)  qty,\n"+
					"		max(x.countsequencenr)  countsequencenr,\n"+
					"		max(x.orderingmethod)  orderingmethod,\n"+
					"		max(x.normstockqty)  normstockqty,\n"+
					"		max(x.standardDelivQty)  standardDelivQty,\n"+
					"		max(x.extralessYN)  extralessYN,\n"+
					"		max(x.countsequencenr)  countsequencenr,\n"+
					"		max(existsinconsprod)  existsinconsprod,\n"+
					"		max(existstransaction)  existstransaction\n"+
					"	   from\n"+
					"		(\n"+
					"		select ct.customerproduct_id,\n"+
					"			sum(ct.enteredquantity+scannedquantity)  qty,\n"+
					"			-1 countsequencenr,\n"+
					"			 1 orderingmethod,\n"+
					"			 0 normstockqty,\n"+
					"			 0 standardDelivQty,\n"+
					"			 case when ct.overruleStandardDelQty='Y'\n"+
					"			 then 'N'\n"+
					"			 else 'Y'\n"+
					"			 end extralessYN,\n"+
					"			0 existsinconsprod,\n"+
					"			1 existstransaction\n"+
					"		  from 	counttransaction ct\n"+
					"	 	 where ct.consumptionpoint_id= ?\n"+
					"		   and transactiontype=2\n"+
					"		   and ct.requestedDelDate = ?\n"+
					"		 group by ct.customerproduct_id\n"+
					"\n"+
					"		union all\n"+
					"\n"+
					"		select cpp.customerproduct_id,\n"+
					"			0,\n"+
					"			countSequenceNumber,\n"+
					"			orderingmethod,\n"+
					"			### normstockqty,\n"+
					"			$$$ delStdQty,\n"+
					"			'N' extralessYN,\n"+
					"			1 existsinconsprod,\n"+
					"			0 existstransaction\n"+
					"		  from conspointproduct cpp\n"+
					"		 where cpp.consumptionpoint_id = ?\n"+
					"  			and normstockqty is not null\n"+
					" 		) x\n"+
					"	group by x.customerproduct_id\n"+
					"	) y,\n" +
					"        customerproduct cup\n"+
					"where cup.customerProductId = y.customerproduct_id\n"+
					" order by y.existsinconsprod desc,y.countsequencenr\n"
			;

	/**
	 * Takes only the customer id. It returns one row per type 4 transaction with no summing, so a
	 * product scanned in several transactions appears several times, sorted by description and
	 * size sequence.
	 */
	public static final String
			GET_PROD_RECEIVED_FROM_LAUNDRY = "select cup.customerProductId,cup.productdescription,\n" +
			"cup.sizedescription,\n" +
			"cup.finmethoddescription,\n" +
			"ct.scannedQuantity\n" +
			" from counttransaction ct, customerproduct cup\n" +
			"where cup.customerProductId = ct.customerproduct_id\n" +
			"  and ct.customer_ID = ?\n" +
			"  and ct.transactiontype = 4\n" +
			"order by cup.productdescription , cup.sizeSequenceNr;";
	
	/**
	 * Takes only the customer id. It is identical to the received query except that it reads type
	 * 5 transactions.
	 */
	public static final String
			GET_PROD_SENT_TO_LAUNDRY = "select cup.customerProductId,cup.productdescription,\n" +
			"cup.sizedescription,\n" +
			"cup.finmethoddescription,\n" +
			"ct.scannedQuantity\n" +
			" from counttransaction ct, customerproduct cup\n" +
			"where cup.customerProductId = ct.customerproduct_id\n" +
			"  and ct.customer_ID = ?\n" +
			"  and ct.transactiontype = 5\n" +
			"order by cup.productdescription , cup.sizeSequenceNr;";

	/**
	 * Parameters are export status, then customer id. Each change transaction is joined to every
	 * product listed at its point, giving one row per product per change, ordered by point and
	 * then the point's count sequence.
	 */
	public static final String
	GET_PROD_SEQ_CHANGES = "select psct.customer_id, \n"+
			"	psct.consumptionPointId, \n"+
			"	cp.productId,\n"+
			"	cp.sizeId,\n"+
			"	cp.finishingMethodId,\n"+
			"	psct.transactionTimestamp\n"+
			"  from ProductSeqChangeTransaction psct,\n"+
			"	conspointproduct cpp,\n"+
			"	customerproduct cp\n"+
			"  where cpp.consumptionpoint_id = psct.consumptionPointId \n"+
			"    and cp.customerProductId = cpp.customerproduct_id \n"+
			"    and psct.exportStatus = ? \n"+
			"    and psct.customer_id = ? \n"+
			" order by psct.consumptionPointId, cpp.countSequenceNumber\n"
			;

	/**
	 * Parameters are customer id, then day id. It selects schedules of replenishmenttype 0
	 * together with that day's order deadline, one row per schedule with that day, sorted by
	 * description.
	 */
	public static final String
			GET_REPLENISHMENT_SCHEDULES_FOR_DAYS =
			"select r.replenishmentschedule_id " +
					",r.description" +
					", rd.orderdeadline " +
					" from replenishmentschedule r, repscheduleday rd " +
					" where r.customer_id = ? " +
					"and r.replenishmenttype = 0 " +
					"and rd.replenishmentschedule_id = r.replenishmentschedule_id " +
					"and rd.dayId = ? " +
					"order by r.description"
			;

	/**
	 * Parameters are point id, requested delivery date, then the same point id again. The
	 * transaction branch uses 999999999999 as its sequence, so when a product is both listed and
	 * counted, max() yields that value rather than its own sequence. For example, listed products
	 * with sequences 3 and 7, where only 3 has a transaction, come out as 7 then 999999999999.
	 * Counted products therefore sort after uncounted listed ones and then by transTimestamp.
	 * Listed-only products carry -1 as their timestamp.
	 */
	public static final String
			GET_SCANNED_PRODUCTS_STOCK_COUNT =
			"select cup.productdescription,\n"+
					"  	cup.productcode,\n"+
					"	cup.sizedescription,\n"+
					"   cup.sizecode,\n"+
					"   cup.finmethoddescription,\n"+
					"   cup.finMethodCode,\n"+
					"	y.qty,\n"+
					"	y.countsequencenr,\n"+
					"	y.orderingmethod,\n"+
					"	y.normstockqty,\n"+
					"	y.standardDelivQty,\n"+
					"	y.extralessYN,\n"+
					"	y.existsinconsprod,\n"+
					"	cup.IsUniquelyCodedYN,\n"+
					"   cup.onSiteInventory,\n"+
					"	cup.customerProductId, \n"+
					"	cup.productId, \n" +
					"	y.existstransaction, \n" +
					"	y.existsinconsprod, \n" +
					"	y.transTimestamp \n" +
					"  from\n"+
					"	(select x.customerproduct_id,\n"+
					"		sum(x.qty)  qty,\n"+
					"		max(x.countsequencenr)  countsequencenr,\n"+
					"		max(x.orderingmethod)  orderingmethod,\n"+
					"		max(x.normstockqty)  normstockqty,\n"+
					"		max(x.standardDelivQty)  standardDelivQty,\n"+
					"		max(x.extralessYN)  extralessYN,\n"+
					"		max(x.countsequencenr)  countsequencenr,\n"+
					"		max(existsinconsprod)  existsinconsprod,\n"+
					"		max(existstransaction)  existstransaction,\n"+
					"		max(x.transactionTimestamp) transTimestamp\n"+
					"	   from\n"+
					"		(\n"+
					"		select ct.customerproduct_id,\n"+
					"			sum(ct.enteredquantity+scannedquantity)  qty,\n"+
					"			999999999999 countsequencenr,\n"+
					"			 1 orderingmethod,\n"+
					"			 0 normstockqty,\n"+
					"			 0 standardDelivQty,\n"+
					"			 case when ct.overruleStandardDelQty='Y'\n"+
					"			 then 'N'\n"+
					"			 else 'Y'\n"+
					"			 end extralessYN,\n"+
					"			0 existsinconsprod,\n"+
					"			1 existstransaction,\n"+
					"			ct.transactionTimestamp\n"+
					"		  from 	counttransaction ct\n"+
					"	 	 where ct.consumptionpoint_id= ?\n"+
					"		   and transactiontype=2\n"+
					"		   and ct.requestedDelDate = ?\n"+
					"		 group by ct.customerproduct_id\n"+
					"\n"+
					"		union all\n"+
					"\n"+
					"		select cpp.customerproduct_id,\n"+
					"			0,\n"+
					"			countSequenceNumber,\n"+
					"			orderingmethod,\n"+
					"			### normstockqty,\n"+
					"			$$$ delStdQty,\n"+
					"			'N' extralessYN,\n"+
					"			1 existsinconsprod,\n"+
					"			0 existstransaction,\n"+
					"			-1 transactionTimestamp\n"+
					"		  from conspointproduct cpp\n"+
					"		 where cpp.consumptionpoint_id = ?\n"+
					"  			and normstockqty is not null\n"+
					" 		) x\n"+
					"	group by x.customerproduct_id\n"+
					"	) y,\n" +
					"        customerproduct cup\n"+
					"where cup.customerProductId = y.customerproduct_id\n"+
					" order by y.existsinconsprod desc,y.countsequencenr asc, y.transTimestamp asc\n"
			;

	/**
	 * Parameters are the age threshold twice, then the point id twice. Each type 1 scan row adds 1
	 * to underqty when its days value is below the threshold, and 1 to overqty otherwise. With a
	 * threshold of 30, for example, a scan 10 days old counts under and one 45 days old counts
	 * over. The HAVING clause drops listed products that have no scans, and products that were
	 * scanned but are not listed sort last with sequence -1.
	 */
	public static final String
	GET_STOCK_ROTATION_PRODUCTS = "select cup.productdescription,\n"+
			" 		cup.sizedescription,\n"+
			" 		cup.finmethoddescription,\n"+
			" 		y.underqty,\n"+
			" 		y.overqty,\n"+
			"\t\t\ty.countsequencenr,\n" +
			" 		y.existsinconsprod,\n"+
			" 		cup.customerProductId,\n"+
			" 		cup.productId\n"+
			" from(\n"+
			"     select x.customerproductid,\n"+
			"           sum(x.underqty) underqty,\n"+
			"           sum(x.overqty) overqty,\n"+
			"           max(x.countsequencenumber) countsequencenr,\n"+
			"           max(existsinconsprod) existsinconsprod          \n"+
			"      from(\n"+
			"           select s.customerproductid,\n"+
			"                  case when s.days < ? then 1 else 0 end underqty,\n"+
			"                  case when s.days >= ? then 1 else 0 end overqty,\n"+
			"                  -1 countsequencenumber,\n"+
			"                   0 existsinconsprod\n"+
			"            from scantransaction s\n"+
			"            where s.consumptionpoint_id= ?\n"+
			"            and s.transactiontype=1\n"+
			"\n"+
			"            union all\n"+
			"\n"+
			"            select cpp.customerproduct_id,\n"+
			"                    0,\n"+
			"                    0,\n"+
			"                    countsequencenumber,\n"+
			"                    1 existsinconsprod\n"+
			"            from conspointproduct cpp\n"+
			"            where cpp.consumptionpoint_id= ? ) x\n"+
			"      group by x.customerproductid\n"+
			" 	 having sum(x.underqty) + sum(x.overqty) > 0) y,\n"+
			" customerproduct cup\n"+
			" where cup.customerproductid = y.customerproductid\n"+
			" order by y.existsinconsprod desc, y.countsequencenr asc\n"+
			" "
			;
}
