def calc() {1
}
