/*
 * Holds a number and a count set once in the constructor; either may be null.
 */
package unnamed;

public class TransactionNoPair {

    private Long no;
    private Integer count;

    public TransactionNoPair(Long no, Integer count) {
        this.no = no;
        this.count = count;
    }

    public Long getNo() {
        return no;
    }


    public Integer getCount() {
        return count;
    }
}
