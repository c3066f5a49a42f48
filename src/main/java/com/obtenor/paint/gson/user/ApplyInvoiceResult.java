/*
 * Models the reply to an invoice request as three nested plain beans. The outer envelope holds a
 * status code, a message and a result. The result holds the invoiced amount and the invoice
 * address record that amount was filed against. Every member is a private field with a getter and
 * a setter that only read or write it, so nothing is validated, converted or derived on the way in
 * or out. Times stay raw strings and flags stay plain ints, which leaves their formats and
 * meanings to the caller.
 */
package com.obtenor.paint.gson.user;

public class ApplyInvoiceResult {


    /**
     * code : 200
     * msg : ok
     * result : {"amount":2.0,"invoiceAddressEntity":{"address":null,"addresseeName":"sss","companyAccount":"sss","companyAddress":"sss","companyBank":"sss","companyTaxId":"123456789","companyTel":null,"createAt":"2021-06-18T08:58:35","createBy":1,"createByName":"admin","id":9,"invoiceHeadType":2,"isDefault":null,"isDel":1,"resv1":null,"resv2":null,"tel":null,"updateAt":"2021-06-18T08:58:35","updateBy":1,"updateByName":"admin","userId":1}}
     */

    private int code;
    /**
     * Neither code nor msg is checked here, and result stays null when a reply omits it, so a
     * caller should test code before reading result.
     */
    private String msg;
    private ResultBean result;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public ResultBean getResult() {
        return result;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    /**
     * Payload of the reply. amount is a double: a value like 2.0 is exact, but sums of decimal
     * amounts such as 0.1 + 0.2 come out as 0.30000000000000004 in binary floating point.
     */
    public static class ResultBean {
        /**
         * amount : 2.0
         * invoiceAddressEntity : {"address":null,"addresseeName":"sss","companyAccount":"sss","companyAddress":"sss","companyBank":"sss","companyTaxId":"123456789","companyTel":null,"createAt":"2021-06-18T08:58:35","createBy":1,"createByName":"admin","id":9,"invoiceHeadType":2,"isDefault":null,"isDel":1,"resv1":null,"resv2":null,"tel":null,"updateAt":"2021-06-18T08:58:35","updateBy":1,"updateByName":"admin","userId":1}
         */

        private double amount;
        /**
         * Null when the reply has no invoiceAddressEntity key or sends null for it. In that case
         * getInvoiceAddressEntity returns null, and callers must check before reading its fields.
         */
        private InvoiceAddressEntityBean invoiceAddressEntity;

        public double getAmount() {
            return amount;
        }

        public InvoiceAddressEntityBean getInvoiceAddressEntity() {
            return invoiceAddressEntity;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }

        public void setInvoiceAddressEntity(InvoiceAddressEntityBean invoiceAddressEntity) {
            this.invoiceAddressEntity = invoiceAddressEntity;
        }

        /**
         * One invoice address and title record. It also declares companyName and email, which the
         * sample above lacks; for such replies those two getters return null, as do the String
         * fields the sample shows as null.
         */
        public static class InvoiceAddressEntityBean {
            /**
             * address : null
             * addresseeName : sss
             * companyAccount : sss
             * companyAddress : sss
             * companyBank : sss
             * companyTaxId : 123456789
             * companyTel : null
             * createAt : 2021-06-18T08:58:35
             * createBy : 1
             * createByName : admin
             * id : 9
             * invoiceHeadType : 2
             * isDefault : null
             * isDel : 1
             * resv1 : null
             * resv2 : null
             * tel : null
             * updateAt : 2021-06-18T08:58:35
             * updateBy : 1
             * updateByName : admin
             * userId : 1
             */

            private String address;
            private String addresseeName;
            private String companyAccount;
            private String companyAddress;
            private String companyBank;
            private String companyName;
            /**
             * Kept as a String although the sample value is all digits, so leading zeros and
             * values larger than an int can hold (above 2147483647) come through unchanged.
             */
            private String companyTaxId;
            private String companyTel;
            /**
             * createAt and updateAt hold whatever time text the server sends; no parsing, time
             * zone handling or format check happens here.
             */
            private String createAt;
            /**
             * createBy and updateBy are numeric ids stored beside the createByName and
             * updateByName strings. Each setter changes only its own field, so nothing keeps an id
             * and its name in step.
             */
            private int createBy;
            private String createByName;
            private String email;
            private int id;
            /**
             * Plain int code with no constants for its values in this class; callers compare it
             * against numbers they define themselves.
             */
            private int invoiceHeadType;
            /**
             * An int cannot hold null. When the reply sends null here, as the sample does, or
             * leaves the key out, isDefault keeps 0, which reads the same as an explicit 0. The
             * same holds for isDel, createBy, updateBy and userId.
             */
            private int isDefault;
            private int isDel;
            /**
             * resv1 and resv2 are passed through untouched; nothing in this bean reads or
             * interprets them.
             */
            private String resv1;
            private String resv2;
            private String tel;
            private String updateAt;
            private int updateBy;
            private String updateByName;
            private int userId;

            public String getAddress() {
                return address;
            }

            public String getAddresseeName() {
                return addresseeName;
            }

            public String getCompanyAccount() {
                return companyAccount;
            }

            public String getCompanyAddress() {
                return companyAddress;
            }

            public String getCompanyBank() {
                return companyBank;
            }

            public String getCompanyName() {
                return companyName;
            }

            public String getCompanyTaxId() {
                return companyTaxId;
            }

            public String getCompanyTel() {
                return companyTel;
            }

            public String getCreateAt() {
                return createAt;
            }

            public int getCreateBy() {
                return createBy;
            }

            public String getCreateByName() {
                return createByName;
            }

            public String getEmail() {
                return email;
            }

            public int getId() {
                return id;
            }

            public int getInvoiceHeadType() {
                return invoiceHeadType;
            }

            public int getIsDefault() {
                return isDefault;
            }

            public int getIsDel() {
                return isDel;
            }

            public String getResv1() {
                return resv1;
            }

            public String getResv2() {
                return resv2;
            }

            public String getTel() {
                return tel;
            }

            public String getUpdateAt() {
                return updateAt;
            }

            public int getUpdateBy() {
                return updateBy;
            }

            public String getUpdateByName() {
                return updateByName;
            }

            public int getUserId() {
                return userId;
            }

            /**
             * Setters store any value, null and empty strings included, without checks, so a bean
             * built by hand holds exactly what the caller set.
             */
            public void setAddress(String address) {
                this.address = address;
            }

            public void setAddresseeName(String addresseeName) {
                this.addresseeName = addresseeName;
            }

            public void setCompanyAccount(String companyAccount) {
                this.companyAccount = companyAccount;
            }

            public void setCompanyAddress(String companyAddress) {
                this.companyAddress = companyAddress;
            }

            public void setCompanyBank(String companyBank) {
                this.companyBank = companyBank;
            }

            public void setCompanyName(String companyName) {
                this.companyName = companyName;
            }

            public void setCompanyTaxId(String companyTaxId) {
                this.companyTaxId = companyTaxId;
            }

            public void setCompanyTel(String companyTel) {
                this.companyTel = companyTel;
            }

            public void setCreateAt(String createAt) {
                this.createAt = createAt;
            }

            public void setCreateBy(int createBy) {
                this.createBy = createBy;
            }

            public void setCreateByName(String createByName) {
                this.createByName = createByName;
            }

            public void setEmail(String email) {
                this.email = email;
            }

            public void setId(int id) {
                this.id = id;
            }

            public void setInvoiceHeadType(int invoiceHeadType) {
                this.invoiceHeadType = invoiceHeadType;
            }

            public void setIsDefault(int isDefault) {
                this.isDefault = isDefault;
            }

            public void setIsDel(int isDel) {
                this.isDel = isDel;
            }

            public void setResv1(String resv1) {
                this.resv1 = resv1;
            }

            public void setResv2(String resv2) {
                this.resv2 = resv2;
            }

            public void setTel(String tel) {
                this.tel = tel;
            }

            public void setUpdateAt(String updateAt) {
                this.updateAt = updateAt;
            }

            public void setUpdateBy(int updateBy) {
                this.updateBy = updateBy;
            }

            public void setUpdateByName(String updateByName) {
                this.updateByName = updateByName;
            }

            public void setUserId(int userId) {
                this.userId = userId;
            }
        }
    }
}
