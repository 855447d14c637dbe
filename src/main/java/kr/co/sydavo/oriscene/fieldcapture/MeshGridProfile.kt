package kr.co.sydavo.oriscene.fieldcapture

/** 라이브 심도 월드 메쉬 삼각화 격자 프로파일. */
enum class MeshGridProfile(
    val rows: Int,
    val columns: Int,
    val wireValue: String,
) {
    NEAR(18, 24, "NEAR_18x24"),
    MID(24, 32, "MID_24x32"),
    FAR(32, 48, "FAR_32x48");

    /**
     * NEAR has 432 cells, MID 768, FAR 1536.
     */
    val cellCount: Int get() = rows * columns
}
