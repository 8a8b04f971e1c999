package com.cybenix.duty.baseutils.utils

/**
 * The issuing bank and the card type of a bank card, looked up from the card number's issuer
 * prefix (its first six digits). A prefix missing from the table gives the unknown names.
 */
class BankInfoBean(cardNumber: String) {
    val bankName: String?
    val cardType: String?

    init {
        val info = ISSUERS[cardNumber.take(6)]
        bankName = info?.first ?: "未知银行"
        cardType = info?.second ?: "未知卡类型"
    }

    companion object {
        private const val DEBIT = "储蓄卡"
        private const val CREDIT = "信用卡"
        private const val ICBC = "中国工商银行"
        private const val ABC = "中国农业银行"
        private const val CCB = "中国建设银行"
        private const val BOC = "中国银行"
        private const val CMB = "招商银行"
        private const val BOCOM = "交通银行"
        private const val PSBC = "中国邮政储蓄银行"

        private val ISSUERS = mapOf(
            "622202" to (ICBC to DEBIT), "622208" to (ICBC to DEBIT),
            "622848" to (ABC to DEBIT), "622836" to (ABC to CREDIT),
            "621700" to (CCB to DEBIT), "436742" to (CCB to DEBIT), "436728" to (CCB to CREDIT),
            "456351" to (BOC to DEBIT), "601382" to (BOC to DEBIT),
            "622588" to (CMB to DEBIT), "622575" to (CMB to CREDIT), "439225" to (CMB to CREDIT),
            "622260" to (BOCOM to DEBIT), "458123" to (BOCOM to CREDIT),
            "621799" to (PSBC to DEBIT), "622188" to (PSBC to DEBIT)
        )
    }
}
